/*
 * Reads a SEM file as an SQLite database through JDBC, turning rows of its MATERIAL, TEXTURE,
 * TEXTUREVERTICE, TEMPLATE, METADATA and IMAGE tables into objects, with JSON columns parsed by a
 * shared Gson. The constructor opens one connection that the query methods reuse, except
 * getAllImageUrl, which opens its own. getEntities keeps its statement in a field and returns the
 * open ResultSet, so callers must finish reading it before close() releases the statement and
 * connection. Caught errors are printed, and the method returns the rows collected so far, or
 * null, instead of throwing.
 */
package cn.gartatra.sem.io;

import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.MaterialData;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.params.TextureData;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class SEMDB {

    /**
     * Null when getConn failed; the query methods then hit a NullPointerException on
     * createStatement, which their catch blocks turn into an empty list or null.
     */
    private Connection connection;
    /**
     * Kept as a field because the ResultSet from getEntities is usable only while this statement
     * stays open; close() releases it.
     */
    private Statement statement ;
    private String semFilePath;
    private static Gson gson = new Gson();

    public SEMDB(String semFilePath) {
        this.semFilePath = semFilePath;
        connection = getConn();
    }

    /**
     * Builds the URL by prefixing the file path with jdbc:sqlite:, loads the SQLite driver class,
     * and returns null after printing the error if either step fails.
     */
    private Connection getConn(){
        String url = "jdbc:sqlite:"+semFilePath;
        try{
            Class.forName("org.sqlite.JDBC");
            return DriverManager.getConnection(url);
        }catch (ClassNotFoundException | SQLException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each row's ID is copied directly and its DATA column is parsed from JSON into MaterialData;
     * an exception mid-loop returns the materials read before it.
     */
    public List<Material> getMaterial() {
        List<Material> materials = new ArrayList<>();

        try(Statement stmt = connection.createStatement()){
            String sqlMaterial = "SELECT * FROM MATERIAL;";
            ResultSet resMaterial = stmt.executeQuery(sqlMaterial);
            while(resMaterial.next()){
                Material material = new Material();
                material.setId(resMaterial.getInt("ID"));
                material.setData(gson.fromJson(resMaterial.getString("DATA"), MaterialData.class));
                materials.add(material);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return materials;
    }

    public List<Texture> getTextures(){
        List<Texture> textures = new ArrayList<>();

        try(Statement stmt = connection.createStatement()){
            String sqlTexture = "SELECT * FROM TEXTURE;";
            ResultSet resTexture = stmt.executeQuery(sqlTexture);
            while(resTexture.next()){
                Texture texture = new Texture();
                texture.setId(resTexture.getInt("ID"));
                texture.setParam(gson.fromJson(resTexture.getString("PARAM"), TextureData.class));
                textures.add(texture);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return textures;
    }

    /**
     * Each row becomes a two-element list in X, Y order, for example X 0.25 and Y 0.75 give [0.25,
     * 0.75]; getDouble yields 0.0 for SQL NULL.
     */
    public List<List<Double>> getTextureVertices(){
        List<List<Double>> res = new ArrayList<>();
        String sqlTex = "SELECT * FROM TEXTUREVERTICE;";
        try (Statement stmt = connection.createStatement()) {
            ResultSet resultSet = stmt.executeQuery(sqlTex);
            while (resultSet.next()){
                Double x = resultSet.getDouble("X");
                Double y = resultSet.getDouble("Y");
                List<Double> temp = new ArrayList<>();
                temp.add(x); temp.add(y);
                res.add(temp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * The statement is deliberately left open so the returned ResultSet can be iterated; returns
     * null if the query fails.
     */
    public ResultSet getEntities() {
        try {
            statement = connection.createStatement();
            String sqlEntity = "SELECT * FROM ENTITY;";
            return statement.executeQuery(sqlEntity);
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    public List<String> getAllImageUrl(){
        // Uses its own connection, closed together with the statement
        try (Connection conn = getConn(); Statement stmt = conn.createStatement()) {
            String sql = "SELECT NAME FROM IMAGE;";
            ResultSet resultSet = stmt.executeQuery(sql);
            List<String> res = new ArrayList<>();
            while (resultSet.next()){
                String temp = resultSet.getString(1);
                res.add(temp);
            }
            // An IMAGE table with no rows gives an empty list, while a SQLException gives null, so
            // callers must handle both.
            return res;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The name is bound as a parameter; returns null both when no row matches and when the query
     * fails.
     */
    public byte[] getImageByUrl(String url) {
        String sql = "SELECT IMAGE FROM IMAGE WHERE NAME = ?;";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, url);
            ResultSet resultSet = stmt.executeQuery();
            return resultSet.next() ? resultSet.getBytes(1) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a zero-based index to the row ID by adding one, so index 0 reads ID 1; a null index
     * fails on unboxing and returns null.
     */
    public Templates getTemplates(Integer index){
        try(Statement stmt = connection.createStatement()) {
            String sqlTemplate = "SELECT * FROM TEMPLATE WHERE ID = '" + (index + 1) + "'";
            ResultSet resTemplate = stmt.executeQuery(sqlTemplate);
            if (resTemplate.next()) {
                Templates template = new Templates();
                template.setId(resTemplate.getInt("ID"));
                template.setData(resTemplate.getString("DATA"));
                return template;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If several rows exist, each overwrites the previous one, so the last row read wins; no rows
     * give an empty Metadata object, and only an error gives null.
     */
    public Metadata getMetadata() {
        try(Statement stmt = connection.createStatement()) {
            Metadata mt = new Metadata();
            String sqlMetadata = "SELECT * FROM METADATA;";
            ResultSet resMetadata = stmt.executeQuery(sqlMetadata);
            while(resMetadata.next()){
                mt.setMetadata(gson.fromJson(resMetadata.getString("METADATA"), MetadataData.class));
                mt.setVersion(resMetadata.getString("VERSION"));
            }
            return mt;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the statement before the connection, each in its own try, so a failure closing the
     * first does not skip the second.
     */
    public void close() {
        if( statement != null){
            try{
                statement.close();
            }catch (SQLException e){
                e.printStackTrace();
            }
        }
        if(connection !=null){
            try{
                connection.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
    }

}
