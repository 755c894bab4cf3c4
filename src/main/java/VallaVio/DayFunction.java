/*
 * Computes the DAY SQL function for exactly one argument by passing it to a shared date helper;
 * any other argument count raises a DAY error.
 */
package VallaVio;

/**
 * DAY函数
 */
public class DayFunction extends SqlFunctionBase implements SqlFunction {

    // 静态帮助类
    private static final DateFunctionHelper dateHelper = new DateFunctionHelper();

    @Override
    public String evaluate(String[] args) throws AdapterException {
        // 检查参数
        if (args.length == 1) {
            // 调用函数
            return dateHelper.compute(args[0], new String[0]);
        }

        throw FunctionErrors.create("DAY", "You must set one parameter.", new Object[0]);
    }
}
