/*
 * One payment method with id, title, type, token and a main flag; the id follows the ranges noted
 * above the class. Only id, title and the main flag have getters, so type and token are reachable
 * only through the package-private fields.
 */
package info.taxi3.taxiservice;

// Способ оплаты (GetTokenCard): -2 Kaspi, -1 наличные, 0 "добавить карту", >0 сохранённая карта
public class cCreditCard {

    Integer id = 0;
    String title = "";
    String type = "";
    String token = "";
    Integer is_main = 0;

    public cCreditCard() {
    }

    public cCreditCard(Integer id, String title, String type, String token, Integer is_main) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.token = token;
        this.is_main = is_main;
    }

    public Integer getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getIsMain() {
        return is_main;
    }
}
