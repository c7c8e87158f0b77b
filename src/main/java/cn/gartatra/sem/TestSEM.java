/*
 * Command-line tool that merges SEM files. main parses --fileDir/-i and --outPath/-o as key=value
 * arguments, and getSemFiles collects every .sem file under the folder recursively. addSEMUtils
 * then opens each file as a SEM and merges them with SEM.mergeSEM, and the result is written as
 * SEM or CityJSON depending on the output extension.
 */
package cn.gartatra.sem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestSEM {
	
	public static void main(String[] args) throws IOException {
		String fileDir = null;
		String outPath = null;
		System.out.println(args.length);
		for(int i = 0;i <args.length;i++) {
			String arg = args[i];
			// An argument with no "=" or an empty value prints the usage and stops the program, so
			// nothing is merged or written.
			if(!arg.contains("=") || arg.endsWith("=")) {
				if(i<args.length) {
					writeTips();
					return;
				}
			}
			// Only the text between the first and second "=" is kept, so "-o=a=b" yields "a".
			String value = arg.split("=")[1];
			if(arg.startsWith("--fileDir") || arg.startsWith("-i")) {
				fileDir = value;
				continue;
			} else if(arg.startsWith("--outPath") || arg.startsWith("-o")){
				outPath = value;
				continue;
			} else{
				writeTips();
				break;
			}
		}
		if(fileDir != null) {
			// without an output path there is nowhere to write, so the usage is printed
			if(outPath == null) {
				writeTips();
				return;
			}
			File file = new File(fileDir);
			List<File> files = getSemFiles(file);
			SEM sem = addSEMUtils(files);
			// Only .sem and .json outputs write anything; any other extension writes nothing yet
			// still prints success.
			if(outPath.endsWith(".sem")) {
				sem.writeToFile(outPath);
			} else if(outPath.endsWith(".json")) {
				sem.writeToCityJSON(outPath);
			}
			System.out.println("success！");
		}
	}
	
	/**
	 * 获取某个文件夹的所有sem文件
	 * 
	 * @param fileDir
	 * @return
	 */
	private static List<File> getSemFiles(File fileDir) {
		File[] files = fileDir.listFiles();
		List<File> res = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				// Subfolders are searched recursively, so nested .sem files are included in
				// directory listing order.
				res.addAll(getSemFiles(file));
			} else if (file.getName().endsWith(".sem")) {
				res.add(file);
			}
		}
		return res;
	}
	
	/**
	 * 对sem文件进行融合
	 * 
	 * @param files
	 * @return
	 * @throws FileNotFoundException
	 */
	private static SEM addSEMUtils(List<File> files) throws FileNotFoundException {
		List<SEM> sems = new ArrayList<SEM>();
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			// Missing files and non-.sem entries are reported and skipped rather than stopping the
			// merge.
			if (file.exists() && file.getName().endsWith(".sem")) {
				sems.add(new SEM(file.getAbsolutePath()));
			} else {
				System.out.println(file.getName() + "不是sem文件或不存在");
			}
		}
		return SEM.mergeSEM(sems);
	}
	
	private static void writeTips() {
		System.out.println("Usage:sem [--fileDir=<fileDir>] [--outPath=<outPath>]");
		System.out.println("sem融合以及提取指定lod级别cityjson工具");
		System.out.println("\t-i,--fileDir=<fileDir>");
		System.out.println("\t\tsem文件路径，多个sem文件用逗号（,）隔开");
		System.out.println("\t-o,--outPath=<outPath>");
		System.out.println("\t\ta输出文件路径 ；sem融合操作时请输入sem文件路径，提取指定lod等级操作时请输入cityjson文件路径");
	}
	
}
