/*
 * Sends an HTTP DELETE through HttpPost, so the request can carry a body like a POST.
 */
package com.telvedex.my.structure.network;

import org.apache.http.client.methods.HttpPost;

public class HttpDelete extends HttpPost
{

    public static final String METHOD_DELETE = "DELETE";

    public HttpDelete(String url)
    {
        super(url);
    }

    public String getMethod()
    {
        return METHOD_DELETE;
    }

}
