/*
 * Declares a factory that returns an implementation of a requested interface type.
 */
package kd.fi.frm.mservice.bizdata.ext.factory;

public abstract class AbstractParamFactory {
    public abstract <T> T createParamService(Class<T> interfaceClass);
}
