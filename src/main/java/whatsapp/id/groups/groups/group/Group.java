package whatsapp.id.groups.groups.group;

/**
 * A chat group as the server lists it (Gson model). The link is the invite code after
 * https://chat.whatsapp.com/; the distance in km is worked out on the device.
 */
public class Group {
    private String link;
    private String name;
    private Long created;
    private String type;
    private String lan;
    private String cc;
    private Double lat;
    private Double lon;
    private Float distance;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLan(String lan) {
        this.lan = lan;
    }

    public void setCc(String cc) {
        this.cc = cc;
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

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }
}
