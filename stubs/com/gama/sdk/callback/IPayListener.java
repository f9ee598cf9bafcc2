/* Stand-in for the Gama SDK's payment callback: the Bundle's "status" tells the result. */
package com.gama.sdk.callback;

import android.os.Bundle;

public interface IPayListener
{
    void onPayFinish(Bundle bundle);
}
