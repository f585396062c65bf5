/*
 * Builds a custom parameter service by reflection through the requested class's public no-argument
 * constructor, so each call yields a new instance with its own paramMap. Any failure, including a
 * class that is not a custom parameter service, is logged and rethrown as KDBizException.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.ext.factory.AbstractParamFactory;

public class CustomParamFactory extends AbstractParamFactory {

    private static final Log logger = LogFactory.getLog(CustomParamFactory.class);

    public <T> T createParamService(Class<T> tClass) {
        AbstractCustomParamService abstractCustomParamService = null;
        Class<?> aClass = null;
        try {
            aClass =  Class.forName(tClass.getName());
            abstractCustomParamService = (AbstractCustomParamService) aClass.getConstructor().newInstance();
        }catch (Exception e){
            logger.error("Create customParamService failed ! {}", ThrowableHelper.toString(e));
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return (T) abstractCustomParamService;
    }
}
