/*
 * Serializable image record whose equality ignores id and compares the byte arrays by content.
 */
package cn.gartatra.sem.params;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Image implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;
	
	private String name;
	
	private byte[] data;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Images with the same name and the same bytes are equal, so merging keeps one of them.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Image)) {
			return false;
		}
		Image other = (Image) o;
		return Objects.equals(name, other.name) && Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, with content hashing, so equal images hash alike;
		// changing the name or bytes of an image already in a hash set changes its hash.
		return Objects.hash(name) * 31 + Arrays.hashCode(data);
	}

}
