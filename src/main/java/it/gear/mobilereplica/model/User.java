package it.gear.mobilereplica.model;

/**
 * The stored user: username, password (as stored, encrypted) and url.
 */
public class User {

	private String username;
	private String password;
	private String url;

	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	public String getPassword() { return password; }
	/**
	 * Takes the value as stored, already encrypted. Nothing in this class encrypts or decrypts it.
	 */
	public void setPassword(String password) { this.password = password; }

	public void setUrl(String url) { this.url = url; }
}
