/* Stand-in for the Gama SDK's web page kinds: only those ComboHelper opens. */
package com.gama.sdk.out;

public enum GamaOpenWebType
{
    SERVICE,
    ANNOUNCEMENT
}
