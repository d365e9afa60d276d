/*
 * Plain holder for one order's data: pickup and destination addresses, up to three intermediate
 * stops, cost, state ID, state name and kind, and the order date, each exposed through a getter
 * and setter pair.
 */
package info.taxi3.taxiservice;

public class cOrder {

    String address;
    String addressdest;
    String stop1;
    String stop2;
    String stop3;
    Integer id;
    /**
     * Boxed fields start as null, and cOrderAdapter calls toString on the cost and switches on the
     * state kind, so orders shown in that list need cost_order and order_state_kind set.
     */
    Integer cost_order;
    Integer id_state;
    String name_state;
    /**
     * cOrderAdapter matches this against kinds such as finished or cancelled to colour the state
     * name.
     */
    String order_state_kind;
    String date_order;

    public Integer getID() {
        return id;
    }
    public void setID(Integer id){
        this.id=id;
    }

    public Integer getCostOrder() {
        return cost_order;
    }
    public void setCostOrder(Integer cost_order){
        this.cost_order=cost_order;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address){
        this.address=address;
    }

    public String getAddressdest() {
        return addressdest;
    }
    public void setAddressdest(String addressdest){
        this.addressdest=addressdest;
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

    public Integer getIDState() {
        return id_state;
    }
    public void setIDState(Integer id_state){
        this.id_state=id_state;
    }

    public String getNameState() {
        return name_state;
    }
    public void setNameState(String name_state){
        this.name_state=name_state;
    }

    public String getStateKind() {
        return order_state_kind;
    }
    public void setStateKind(String order_state_kind){
        this.order_state_kind=order_state_kind;
    }

    public String getOrderDate() {
        return date_order;
    }
    public void setOrderDate(String date_order){
        this.date_order=date_order;
    }

}
