/*
 * Each of the six operations takes and returns a Vector. In XKMSServiceImpl the input's first item
 * is the request Element, and the result holds one response Element.
 */
package org.beltavex.xkeysec.service;

import java.util.Vector;

/**
 * 每个方法和一个 XKMS 服务入口相对应。
 * 每一个入口接受一段 XML，并返回一段 XML。
 */
public interface XKMSService {
    public Vector Locate(Vector vIn) throws Exception;

    public Vector Validate(Vector vIn) throws Exception;

    public Vector Register(Vector vIn) throws Exception;

    public Vector Recover(Vector vIn) throws Exception;

    public Vector Revoke(Vector vIn) throws Exception;

    public Vector Reissue(Vector vIn) throws Exception;
}
