/* Stand-in for the Gama SDK's payment channel type: only the value ComboHelper uses. */
package com.gama.base.bean;

public enum SPayType
{
    GOOGLE
}
