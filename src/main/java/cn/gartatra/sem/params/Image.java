package cn.gartatra.sem.params;

import java.io.Serializable;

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

}
