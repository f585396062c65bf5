/*
 * Carries the whole formula text as its variable name, together with the function-call flag that
 * the parser in AmountGetHandle recorded.
 */
package kd.fi.frm.common.builder.getvaluemode;

/**
 * 整个取值公式
 */
public class FormulaMode implements IVariableMode {

    private final String formula;
    private final boolean funCall;

    public FormulaMode(String formula, boolean funCall) {
        this.formula = formula;
        this.funCall = funCall;
    }

    @Override
    public String getVar() {
        return formula;
    }

    @Override
    public boolean isFunCall() {
        return funCall;
    }
}
