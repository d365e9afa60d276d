/*
 * One server setting as a name and value pair, set once by the constructor and read by
 * getNameParam and getValueParam.
 */
package info.taxi3.taxiservice;

// Настройка с сервера (GetSettings): имя и значение
public class cSettings {

    String name = "";
    String value = "";

    public cSettings(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getNameParam() {
        return name;
    }

    public String getValueParam() {
        return value;
    }
}
