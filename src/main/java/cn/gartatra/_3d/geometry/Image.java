/*
 * Holds a raster either as encoded file bytes or as a flat list of decoded channel values,
 * together with its width, height, channel count and bytes per channel. pointerAt decodes bytes
 * through ImageIO the first time data is needed and then reads single channel values. prepare
 * records a new layout, and bytesPerLine and haaData use that layout to size and check the data
 * list.
 */
package cn.gartatra._3d.geometry;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.joml.Vector2d;

public class Image extends Geometry2D {
    public Image(){
        super(GeometryType.IMAGE);
    }
    public Integer width = 0;
    public Integer height=0;
    public Integer numOfChannels = 0;
    public Integer bytesPerChannel = 0;
    /**
     * Encoded image file content, read by ImageIO when data is still null.
     */
    public byte[] bytes;
    public String map;
    /**
     * Decoded values, one entry per channel per pixel, stored row by row. It is null until decoded
     * or assigned.
     */
    public List<Integer> data;

    @Override
    public Geometry clear() {
        return null;
    }

    @Override
    public Boolean isEmpty() {
        return null;
    }

    @Override
    public Vector2d getMinBound() {
        return null;
    }

    @Override
    public Vector2d getMaxBound() {
        return null;
    }
    public Boolean testImageBoundary(Double u,Double v,Double innerMargin){
        return null;
    }

    protected void AllocateDataBuffer(){

    };

    /**
     * True only when both sizes are positive and data holds exactly height * bytesPerLine()
     * entries: a 4x2 image with three one-byte channels needs 24.
     */
    public Boolean haaData(){
        return width>0&&height>0&&data.size()==height*(bytesPerLine()) ;
    }

    public Image prepare(Integer width,Integer height,Integer numOfChannels,Integer bytesPerChannel){
        this.width = width;
        this.height = height;
        this.numOfChannels = numOfChannels;
        this.bytesPerChannel = bytesPerChannel;
        AllocateDataBuffer();
        return this;
    }

    /**
     * Gives the entries per row: width 4 with 3 channels of 1 byte each gives 12.
     */
    public Integer bytesPerLine(){
        return width * numOfChannels * bytesPerChannel;
    }

    public Map<Boolean,Double> floatValueAt(Double u,Double v){
        return null;
    }

    enum FilterType{
        GAUSSIAN3,GAUSSIAN5,GAUSSIAN7,SOBEL3DX,SOBEL3DY
    }

    enum ColorToIntensityConversionType{
        EQUAL,WEIGHTED
    }

    public Image createFloatImage(ColorToIntensityConversionType type){
        return null;
    }

    /**
     * Returns one channel value in 0–255 for the pixel at column u and row v, where v counts from
     * the bottom row because of the flip below.
     */
    public Integer pointerAt(int u, int v,int ch){
        // Lazily decode the encoded bytes into a flat RGB list on first access
        if(data == null){
            // Decoding overwrites width and height with the values of the decoded image. data
            // always stores three one-byte entries per pixel, row by row from the top, so the
            // layout is set to match.
            data = new ArrayList<>();
            BufferedImage bi = null;
            try {
                 bi = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                e.printStackTrace();
            }
            width = bi.getWidth();
            height = bi.getHeight();
            numOfChannels = 3;
            bytesPerChannel = 1;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // getRGB packs the pixel into an int in the default RGB model, and Color(int)
                    // ignores the alpha bits, so only red, green and blue are stored.
                    int colorNum = bi.getRGB(j,i);
                    Color color = new Color(colorNum);
                    data.add(color.getRed());
                    data.add(color.getGreen());
                    data.add(color.getBlue());
                }
            }

        }

        // Wrap coordinates and flip vertically
        u = u % width;
        // Java's % keeps the sign of the left operand, so u and v are expected to be non-negative.
        v = height - v % height - 1;
        // Example: width 4, height 2, u = 5, v = 0 and ch = 1 give u = 1, v = 1 and index
        // (1*4+1)*3+1 = 16.
        return data.get((v * width + u) * 3 + ch);
    }
    public <T> T pointerAt(int tu, int tv){
        return null;
    }

    public Image convertDepthToFloatImage(Double depthScale,Double depthTrunc){
        return null;
    }

    public Image transpose(){
        return null;
    }
    public Image flipHorizontal(){
        return null;
    }
    public Image flipVertical(){
        return null;
    }

    public Image filter(List<Double> dx,List<Double> dy){
        return null;
    }

    public Image filterHorizontal(List<Double> kernel){
        return null;
    }

    public Image downsample(){
        return null;
    }
    public Image dilate(Integer halfKernelSize){
        return null;
    }
    public Image linearTransform(Double scale,Double offset){
        return null;
    }
    public Image clipIntensity(Double min,Double max){
        return null;
    }
    public Image createImageFromFloatImage(){
        return null;
    }

    public static List<Image> FilterPyramid( List<Image> input,FilterType type){
        return null;
    }
    public List<Image> createPyramid(Integer numOfLevels,Boolean withGaussianFilter){
        return null;
    }
    public Image createDepthBoundaryMask(Double depthThresholdForDiscontinuityCheck,Integer halfDilationKernelSizeForDiscontinuityMap){
        return null;
    }




}
