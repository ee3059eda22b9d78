package it.gear.mobilereplica.model;

/**
 * A row of the Social table: a social entry to show, all values as stored (strings); the drawer shows its name and opens its url.
 */
public class SocialItem {

	/**
	 * Every field is kept as the stored string, including id, colour, width and height; nothing is
	 * parsed here.
	 */
	private String id;
	private String socialName;
	private String descr;
	private String url;
	private String target;
	private String html;
	private String icondId;
	private String backgroundColor;
	private String width;
	private String height;

	public void setId(String id) { this.id = id; }

	/**
	 * Only name and url have getters; the other fields can be set but not read back through this
	 * class.
	 */
	public String getSocialName() { return socialName; }
	public void setSocialName(String socialName) { this.socialName = socialName; }

	public void setDescr(String descr) { this.descr = descr; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public void setTarget(String target) { this.target = target; }

	public void setHtml(String html) { this.html = html; }

	public void setIcondId(String icondId) { this.icondId = icondId; }

	public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }

	public void setWidth(String width) { this.width = width; }

	public void setHeight(String height) { this.height = height; }
}
