package cn.gartatra.sem.model;

public class ImageNameUtils {
    /**getImageNameFromUri:
     * @param uri: 文件uri 或者 文件名称
     * @return name
     */
    static String getImageNameFromUri(String uri){
        //   判断是否有/  判断是否有 \
        if(uri.contains("/")){
            String[] strs =uri.split("/");
            return strs[strs.length-1];
        }
        // Backslashes are checked only when the uri has no slash, so "a/b\\c" returns "b\\c". A
        // trailing separator is dropped by split, so "a/" returns "a".
        if(uri.contains("\\")){
            String[] strs =uri.split("\\\\");
            return strs[strs.length-1];
        }
        return uri;
    }
}
