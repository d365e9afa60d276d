/*
 * One menu entry: a type number, the visible title and an action string; the no-argument
 * constructor leaves 0 and empty strings.
 */
package info.taxi3.taxiservice;

// Пункт меню: тип (см. cBasicMenuAdapter), название и действие
public class cBasicMenu {

    int type = 0;
    String title = "";
    String action = "";

    public cBasicMenu() {
    }

    public cBasicMenu(int type, String title, String action) {
        this.type = type;
        this.title = title;
        this.action = action;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }
}
