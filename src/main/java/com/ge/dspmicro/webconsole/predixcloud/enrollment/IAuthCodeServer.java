package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The enrollment REST service that the console page hands its redirect URL to.
 */
public interface IAuthCodeServer {

    String handleAuthcode(HttpServletRequest request, HttpServletResponse response, String authcode);

    Set<String> handleAddresses(HttpServletRequest request, HttpServletResponse response);

    void setRedirectUrl(String url);
}
