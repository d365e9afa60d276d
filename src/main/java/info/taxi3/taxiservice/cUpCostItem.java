/*
 * One surcharge option with id, button label, list title, type and a main flag. getTitleBtn
 * returns the name field, not title, so the button and the list read different strings from one
 * item.
 */
package info.taxi3.taxiservice;

// Надбавка к стоимости (GetUpCost): name - надпись на кнопке, title - в списке
public class cUpCostItem {

    Integer id = 0;
    String name = "";
    String title = "";
    String type = "";
    Integer main = 0;

    public cUpCostItem() {
    }

    public cUpCostItem(Integer id, String name, String title, String type, Integer main) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.type = type;
        this.main = main;
    }

    public Integer getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleBtn() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Integer getMain() {
        return main;
    }
}
