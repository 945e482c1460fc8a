/*
 * Stand-in (stubs/): the patched Struts 1 class of the same name. Struts 1.0.2's
 * MultipartRequestWrapper (the wrapper of a multipart request whose form fields are set as
 * parameters) implements the Servlet 2.3 request only; this subclass adds the methods of the
 * Servlet 3.0/3.1 request, delegating them to the wrapped request, like
 * com.mitevik.lib.servlet.ParameterDecodingServletRequest_ServletAPI_3_0 does.
 */
package org.apache.struts.upload;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * Each added method is a one-line forward to the request given to the constructor. Arguments and
 * results pass through unchanged, so getParts, the async methods and login act on that request
 * directly.
 */
public class MultipartRequestWrapper_ServletAPI_3_0 extends MultipartRequestWrapper {

    public MultipartRequestWrapper_ServletAPI_3_0(HttpServletRequest request) {
        super(request);
    }

    public int getRemotePort() {
        return request.getRemotePort();
    }

    public String getLocalName() {
        return request.getLocalName();
    }

    public String getLocalAddr() {
        return request.getLocalAddr();
    }

    public int getLocalPort() {
        return request.getLocalPort();
    }

    public ServletContext getServletContext() {
        return request.getServletContext();
    }

    public AsyncContext startAsync() {
        return request.startAsync();
    }

    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        return request.startAsync(servletRequest, servletResponse);
    }

    public boolean isAsyncStarted() {
        return request.isAsyncStarted();
    }

    public boolean isAsyncSupported() {
        return request.isAsyncSupported();
    }

    public AsyncContext getAsyncContext() {
        return request.getAsyncContext();
    }

    public DispatcherType getDispatcherType() {
        return request.getDispatcherType();
    }

    public long getContentLengthLong() {
        return request.getContentLengthLong();
    }

    public String changeSessionId() {
        return request.changeSessionId();
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        return request.authenticate(response);
    }

    public void login(String username, String password) throws ServletException {
        request.login(username, password);
    }

    public void logout() throws ServletException {
        request.logout();
    }

    public Collection<Part> getParts() throws IOException, ServletException {
        return request.getParts();
    }

    public Part getPart(String name) throws IOException, ServletException {
        return request.getPart(name);
    }

    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        return request.upgrade(handlerClass);
    }
}
