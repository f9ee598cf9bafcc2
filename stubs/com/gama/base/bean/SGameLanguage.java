/* Stand-in for the Gama SDK's language type: only the value ComboHelper uses. */
package com.gama.base.bean;

public enum SGameLanguage
{
    zh_TW
}
