/* Stand-in for the Gama SDK's login answer: the signed-in account. */
package com.gama.data.login.response;

public class SLoginResponse
{
    private final String userId;
    private final String accessToken;
    private final String timestamp;

    public SLoginResponse(String userId, String accessToken, String timestamp)
    {
        this.userId = userId;
        this.accessToken = accessToken;
        this.timestamp = timestamp;
    }

    public String getUserId() { return userId; }

    public String getAccessToken() { return accessToken; }

    public String getTimestamp() { return timestamp; }
}
