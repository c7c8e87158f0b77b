package cn.gartatra.sem;

import cn.gartatra.sem.tools.ReaderUtils;

import org.citygml4j.cityjson.CityJSON;

/**
 * Thin wrapper over ReaderUtils; each next() yields one entity as its own CityJSON, so check
 * hasNext() first.
 */
public class SEMReader {
	private ReaderUtils ru;
	/**
	 * 打开SEM文件，通过next函数一个个的读取模型
	 * @param semFilePath sem文件路径
	 */
	public SEMReader(String semFilePath) {
		ru = new ReaderUtils(semFilePath);
	}
	
	/**
	 * 是否还有数据
	 * @return 有数据则为true
	 */
	public Boolean hasNext() {
		return ru.hasNext();
	}
	
	/**
	 * 将sem文件包含的所有图片信息写入到文件
	 * @param filePath 输出路径
	 */
	public void writeAllImagesToFile(String filePath) {
		ru.writeAllImagesToFile(filePath);
	}
	
	/**
	 * 读取下一个实体的数据
	 * @return 由cityjson对象表示的实体数据
	 */
	public CityJSON next() {
		return ru.next();
	}
	
}
