/* Stand-in for the Gama SDK's plain result callback. */
package com.gama.sdk.out;

public interface ISdkCallBack
{
    void success();

    void failure();
}
