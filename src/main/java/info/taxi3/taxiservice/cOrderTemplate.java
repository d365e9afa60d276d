/*
 * A saved order. The three-argument constructor fills id, title and description for a list entry.
 * Setters add the pickup and destination addresses, up to three stops, the order parameters, the
 * plus value and the comment when the full template is loaded. Anything not set stays an empty
 * string or 0; plus has a setter but no getter.
 */
package info.taxi3.taxiservice;

// Шаблон заказа: из списка (GetOrderTemplates) и его данные (GetOrderTemplate)
public class cOrderTemplate {

    /**
     * A primitive int while the constructor and getter use Integer, so the value is unboxed on the
     * way in and boxed on the way out; passing a null id throws NullPointerException.
     */
    int id = 0;
    String title = "";
    String description = "";
    String address = "";
    String addressdest = "";
    String stop1 = "";
    String stop2 = "";
    String stop3 = "";
    String orderParams = "";
    Integer plus = 0;
    String comment = "";

    public cOrderTemplate() {
    }

    public cOrderTemplate(Integer id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public Integer getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressdest() {
        return addressdest;
    }

    public void setAddressdest(String addressdest) {
        this.addressdest = addressdest;
    }

    public String getStop1() {
        return stop1;
    }

    public void setStop1(String stop1) {
        this.stop1 = stop1;
    }

    public String getStop2() {
        return stop2;
    }

    public void setStop2(String stop2) {
        this.stop2 = stop2;
    }

    public String getStop3() {
        return stop3;
    }

    public void setStop3(String stop3) {
        this.stop3 = stop3;
    }

    public String getOrderParams() {
        return orderParams;
    }

    public void setOrderParams(String orderParams) {
        this.orderParams = orderParams;
    }

    public void setPlus(Integer plus) {
        this.plus = plus;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
