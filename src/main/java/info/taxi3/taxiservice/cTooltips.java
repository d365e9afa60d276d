/*
 * One tooltip record: its text, the type it belongs to, a show flag and the next_show value naming
 * what follows. The values are set only by the constructor and read through the getters.
 */
package info.taxi3.taxiservice;

// Подсказка (GetTooltips): текст, к чему она, показывать ли и какую показать следом
public class cTooltips {

    String title = "";
    String type = "";
    Integer show = 0;
    String next_show = "";

    public cTooltips(String title, String type, Integer show, String next_show) {
        this.title = title;
        this.type = type;
        this.show = show;
        this.next_show = next_show;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Integer getShow() {
        return show;
    }

    public String getNextShow() {
        return next_show;
    }
}
