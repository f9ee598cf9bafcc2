/* Stand-in for the Gama SDK's login callback: null means the login screen was closed. */
package com.gama.data.login;

import com.gama.data.login.response.SLoginResponse;

public interface ILoginCallBack
{
    void onLogin(SLoginResponse response);
}
