package app.card;

/**
 * One card of the options row, read from raw/vimu_options: id, label (the title), subtitle, the
 * name of a drawable and the position reported on a click.
 */
public class CardItem {
    private int id;
    private String label;
    private String subtitle;
    private String imageName;
    private int position;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImageName() {
        return imageName;
    }

    public int getPosition() {
        return position;
    }
}
