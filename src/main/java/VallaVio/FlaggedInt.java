/*
 * Pairs an int value with a boolean flag that starts false and can be set later; the value has no
 * setter.
 */
package VallaVio;

class FlaggedInt {
    int value;
    boolean flag;
    
    FlaggedInt(int value) {
        flag = false;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
