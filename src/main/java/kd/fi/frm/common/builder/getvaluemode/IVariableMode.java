package kd.fi.frm.common.builder.getvaluemode;

/**
 * 取值公式中的变量（或整个公式）的取值方式
 */
public interface IVariableMode {

    /** 公式中书写的变量名 */
    String getVar();

    /** 是否含函数调用（含函数时不能先汇总再计算） */
    boolean isFunCall();
}
