/*
 * One optional order condition: id, name, a need_comment flag and the comment text the user
 * entered. There is no constructor with arguments, so objects start at 0 and empty strings and are
 * filled through the setters.
 */
package info.taxi3.taxiservice;

// Дополнительное условие заказа (GetOrderAttributes)
public class cOrderAttribute {

    Integer id = 0;
    String name = "";
    Integer need_comment = 0;
    String comment = "";

    public Integer getID() {
        return id;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getNeedComment() {
        return need_comment;
    }

    public void setNeedComment(Integer need_comment) {
        this.need_comment = need_comment;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
