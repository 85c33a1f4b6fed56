package com.ge.dspmicro.webconsole.predixcloud.enrollment;

import javax.servlet.http.HttpServletRequest;

import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.WebConsoleUtil;

/**
 * Gives the request's web console variable resolver, whose values fill the page template.
 */
public class WebConsoleUtilWrapper {

    public DefaultVariableResolver getVariableResolver(HttpServletRequest request) {
        return (DefaultVariableResolver) WebConsoleUtil.getVariableResolver(request);
    }
}
