/*
 * Holds one address of a route, either a typed street address or a named point, and formats it
 * into display strings; the type field selects the format. Fields start as empty strings, false
 * flags and zero coordinates, so the length checks in the formatters meet null only if a setter
 * stores one.
 */
package info.taxi3.taxiservice;

public class cRoutePoints {

    String name = "";
    String street = "";
    String house = "";
    String porch = "";
    /**
     * Read by the list adapter, which picks the icon and hints for "FROM", "TO", "STOP1", "STOP2"
     * and "STOP3".
     */
    String direction = "";
    String type = "";
    String comment = "";
    /**
     * Decide whether the list row shows its delete and add buttons.
     */
    Boolean show_del = false;
    Boolean show_add = false;
    Double lat = 0.0;
    Double lon = 0.0;

    public cRoutePoints() {
        this.type = "";
        this.name = "";
        this.street = "";
        this.house = "";
        this.porch = "";
        this.comment = "";
    }

    public String getDirection() {
        return direction;
    }
    public void setDirection(String direction) {
        this.direction = direction;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getShowDel() {
        return show_del;
    }

    public void setShowDel(Boolean show_del) {
        this.show_del = show_del;
    }

    public Boolean getShowAdd() {
        return show_add;
    }

    public void setShowAdd(Boolean show_add) {
        this.show_add = show_add;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getPorch() {
        return porch;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * For "street" the result is the street, then ", house" and "*porch" when present, e.g. "Main,
     * 5*2". For "point" it is the street and house without the porch, or the comment when the
     * street is empty. Any other type gives an empty string.
     */
    public String getAddress() {
        String result = "";
        switch (type) {
            case "street":
                result = street;
                if (house.length() > 0) { result = result + ", " + house; }
                if (porch.length() > 0) { result = result + "*" + porch; }
                break;
            case "point":
                if (street.length() > 0) {
                    result = street;
                    if (house.length() > 0) { result = result + ", " + house; }
                } else {
                    result = comment;
                }
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Ignores type, and is empty whenever the street is empty even if house or porch is set, e.g.
     * street "" with house "5" gives "".
     */
    public String getFullAddress() {
        String result = "";
        if (street.length() > 0) {
            result = street;
            if (house.length() > 0) { result = result + ", " + house; }
            if (porch.length() > 0) { result = result + "*" + porch; }
        }
        return result;
    }

    /**
     * Same as getAddress for "street", but a "point" is prefixed with its name and "*", e.g. name
     * "Airport", street "Main", house "5" gives "Airport*Main, 5".
     */
    public String getFullName() {
        String result = "";
        switch (type) {
            case "street":
                result = street;
                if (house.length() > 0) { result = result + ", " + house; }
                if (porch.length() > 0) { result = result + "*" + porch; }
                break;
            case "point":
                if (street.length() > 0) {
                    result = name + "*" + street;
                    if (house.length() > 0) { result = result + ", " + house; }
                } else {
                    result = name + "*" + comment;
                }
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Joins house and porch with the Russian labels for house and entrance, e.g. house "5" and
     * porch "2" give "дом 5, подъезд 2". The list adapter shows this as the second line of street
     * rows.
     */
    public String getHousePorch() {
        String result = "";
        if (house.length() > 0) {
            result = "дом " + house;
        }
        if (porch.length() > 0) {
            result = result + ", подъезд " +  porch;
        }
        return result;
    }

}
