/*
 * One delivery option: id, title, name, description, cost description, type and a main flag. The
 * no-argument constructor leaves 0 and empty strings. Each field has a getter and none has a
 * setter, so values set by the constructor change only through the package-private fields.
 */
package info.taxi3.taxiservice;

// Тип доставки (GetDeliveryItems)
public class cDeliveryItem {

    Integer id = 0;
    String title = "";
    String name = "";
    String descr = "";
    String costDescr = "";
    String type = "";
    Integer main = 0;

    public cDeliveryItem() {
    }

    public cDeliveryItem(Integer id, String title, String name, String descr, String costDescr, String type, Integer main) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.descr = descr;
        this.costDescr = costDescr;
        this.type = type;
        this.main = main;
    }

    public Integer getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getCostDescr() {
        return costDescr;
    }

    public String getType() {
        return type;
    }

    public Integer getMain() {
        return main;
    }
}
