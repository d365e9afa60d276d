package info.taxi3.taxiservice;

// Used to make a list
public class cSideMenuItem {

    public int icon;
    public String title;
    // Empty constructor
    public cSideMenuItem(){
    }

    public cSideMenuItem(int inIcon, String inTitle){
        this.icon = inIcon;
        this.title = inTitle;
    }

}
