/*
 * Holds one address and formats it for display according to its type. Only the types "street" and
 * "point" produce text from getFullName and getAddress. Any other type, including the default
 * "null" string, yields an empty string. Every setter clears is_new, so getIsNew tells whether any
 * field was ever assigned.
 */
package info.taxi3.taxiservice;

public class cAddress
{
    boolean is_new = true; // true, пока ни одно поле не задано через сеттер
    Integer id = 0;
    String type = "null";
    String name = "";
    String street = "";
    String house = "";
    String porch = "";
    String comment = "";

    public Boolean getIsNew()
    {
        return this.is_new;
    }

    public Integer getID()
    {
        return this.id;
    }

    public void setID(Integer x)
    {
        this.id = x;
        this.is_new = false;
    }

    public String getType()
    {
        return this.type;
    }

    public void setType(String x)
    {
        this.type = x;
        this.is_new = false;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String x)
    {
        this.name = x;
        this.is_new = false;
    }

    public String getStreet()
    {
        return this.street;
    }

    public void setStreet(String x)
    {
        this.street = x;
        this.is_new = false;
    }

    public String getHouse()
    {
        return this.house;
    }

    public void setHouse(String x)
    {
        this.house = x;
        this.is_new = false;
    }

    public String getPorch()
    {
        return this.porch;
    }

    public void setPorch(String x)
    {
        this.porch = x;
        this.is_new = false;
    }

    public String getComment()
    {
        return this.comment;
    }

    public void setComment(String x)
    {
        this.comment = x;
        this.is_new = false;
    }

    /**
     * For "street" only the street is returned. For "point" it returns the name, followed by * and
     * the address when there is one. For example, name "Station" with an empty street and comment
     * "Gate 2" gives "Station*Gate 2".
     */
    public String getFullName()
    {
        String fullname = "";
        switch(type)
        {
            case "street":
                fullname = street;
                break;
            case "point":
                String address = getAddress();
                fullname = name;
                if(address.length() > 0)
                {
                    fullname += "*" + address;
                }
                break;
        }
        return fullname;
    }


    /**
     * For "street", street "Main St" with house "5" and porch "2" gives "Main St, 5*2". A "point"
     * with no street falls back to its comment, even when a house is set.
     */
    public String getAddress()
    {
        String address = "";
        switch(type)
        {
            case "street":
                address = street;
                if(house.length() > 0)
                    address += ", " + house;
                if(porch.length() > 0)
                    address += "*" + porch;
                break;
            case "point":
                if(street.length() > 0) {
                    address = street;
                    if(house.length() > 0)
                        address += ", " + house;
                }
                else
                    address = comment;
                break;
        }
        return address;
    }

    /**
     * Joins house and porch with their Russian labels. When the house is empty but the porch is
     * set, the result begins with ", ".
     */
    public String getHousePorch()
    {
        String str = "";
        if(this.house.length() > 0)
            str = "дом " + this.house;
        if(this.porch.length() > 0)
            str += ", подъезд " + this.porch;
        return str;
    }
}
