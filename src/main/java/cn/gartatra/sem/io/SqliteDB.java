/*
 * Stores a semantic model in a single SQLite file through JDBC and reads it back, using one table
 * for each kind of part plus an ATTRIBUTE table whose width is set at run time. getInstance binds
 * an instance to a file path and creates the schema only when that file does not exist yet. Each
 * method that touches the database opens a connection with connect, works through the shared
 * connection and stmt fields, and releases both with close in a finally block, so no connection
 * stays open between calls. Structured values go into TEXT columns as Gson JSON and are parsed
 * back on read. Several readers take zero-based list indexes and query row ID index+1, because
 * AUTOINCREMENT IDs on a fresh table start at 1 in insertion order.
 */
package cn.gartatra.sem.io;

import cn.gartatra.sem.params.Attribute;
import cn.gartatra.sem.params.Dynamizer;
import cn.gartatra.sem.params.Entity;
import cn.gartatra.sem.params.ExtensionSchema;
import cn.gartatra.sem.params.Image;
import cn.gartatra.sem.params.LinkObject;
import cn.gartatra.sem.params.Material;
import cn.gartatra.sem.params.MaterialData;
import cn.gartatra.sem.params.Metadata;
import cn.gartatra.sem.params.MetadataData;
import cn.gartatra.sem.params.Templates;
import cn.gartatra.sem.params.Texture;
import cn.gartatra.sem.params.TextureData;
import cn.gartatra.sem.tools.SEMMemoryObject;
import cn.gartatra.sem.tools.SEMObject;

import com.google.gson.Gson;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance holds at most one open connection and one current statement, and every method
 * replaces both. Calls on one instance are therefore expected to run one after another, not
 * overlap.
 */
public class SqliteDB implements DB{
	/**
	 * Opened lazily by connect and closed by close at the end of every operation. Between calls it
	 * may be non-null but closed, and connect checks for that with isClosed.
	 */
	private Connection connection;
	/**
	 * Absolute path of the database file, set only in getInstance. connect builds the jdbc:sqlite:
	 * URL from it, and hasInstance tests it.
	 */
	private String path;
	/**
	 * The statement that close will release. Methods that use a PreparedStatement assign it here
	 * so the shared close covers it as well.
	 */
	private Statement stmt;
	/**
	 * One Gson instance converts MaterialData, TextureData and MetadataData to and from the JSON
	 * text columns.
	 */
	private static Gson gson= new Gson();


	/**
	 * Returns a new instance on every call. For an existing file the schema is assumed present and
	 * no SQL runs. For a new file it creates any missing parent directories and then the tables.
	 */
	public static DB getInstance(File file) {
		SqliteDB db=new SqliteDB();
		db.path=file.getAbsolutePath();
		if(file.exists()) {
			return db;
		}
		File parentFile=file.getParentFile();
		// null for a bare file name
		if (parentFile != null && !parentFile.exists()) {
			parentFile.mkdirs();
		}
		// This has to come after the directories exist, because opening the jdbc:sqlite: URL
		// creates the database file inside that directory.
		db.createTable();
		return db;
	}

	/**
	 * Runs each CREATE statement in array order on one Statement. The first exception is printed
	 * and stops the remaining statements, and the connection is closed either way. Precondition:
	 * the file must not already hold these tables, since no statement uses IF NOT EXISTS.
	 * getInstance only calls this for a file that does not exist.
	 */
	private void createTable() {
		try {
			/* create table */
			connect();
			stmt=connection.createStatement();
			// UUID is not declared UNIQUE, so several rows may share one. ENTITYINDEX serves the
			// lookups and deletes by UUID.
			String sqlentity="CREATE TABLE ENTITY("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "DATA TEXT NOT NULL,"
					+ "SCHEMA INT NOT NULL,"
					+ "UUID TEXT NOT NULL)";

			String entityIndex0 = "CREATE INDEX ENTITYINDEX "
					+ "ON ENTITY (UUID)";
			// VERSION is the primary key, so inserting a second metadata row with an existing
			// version fails with a constraint error.
			String sqlmetadata="CREATE TABLE METADATA("
					+ "METADATA TEXT NOT NULL,"
					+ "VERSION VARCHAR(50) PRIMARY KEY NOT NULL)";
			// On a fresh table, IDs run 1, 2, 3 in insertion order, so list index i maps to ID
			// i+1. gMaterialFromDB(Integer) and gMaterialsFromDB rely on that mapping.
			String sqlmaterial="CREATE TABLE MATERIAL("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "DATA TEXT NOT NULL)";
			String sqlTexture = "CREATE TABLE TEXTURE("
					+"ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "PARAM TEXT NOT NULL)";
			// NAME has no declared type, so SQLite gives it no type affinity. URLINDEX on NAME
			// serves getImageByUrl.
			String sqlImage="CREATE TABLE IMAGE("
					+"ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "IMAGE BLOB NOT NULL,"
					+ "NAME NOT NULL)";
			String urlIndex=
					"CREATE INDEX URLINDEX "
							+		"ON IMAGE (NAME)";
			String sqltemplate="CREATE TABLE TEMPLATE("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "DATA TEXT NOT NULL)";
			// The same table name is used by every insert and select in this class, so renaming it
			// means changing all of them together.
			String sqlExtensionSchema="CREATE TABLE EXTEMSIONSCHEMA("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "DATA TEXT NOT NULL,"
					+ "NAME VARCHAR(100) NOT NULL)";
			// X and Y have TEXT affinity, so even doubles bound with setDouble are stored as text.
			// The readers turn the text back into numbers with getDouble.
			String sqlTextureVertice="CREATE TABLE TEXTUREVERTICE("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "X TEXT NOT NULL,"
					+ "Y TEXT NOT NULL)";

			// ENTITY_ID holds an entity's ID but declares no foreign key, so deleting an entity
			// leaves its link objects in place.
			String sqlLinkObject = "CREATE TABLE LINKOBJECT ("
					+ "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "TYPE INTEGER NOT NULL,"
					+ "DATA BLOB NOT NULL,"
					+ "LOCATION TEXT NOT NULL,"
					+ "ENTITY_ID INTEGER NOT NULL"
					+ ")";

			// DYNAMIZERS has no ID column. getDynamizers and getDynamizer read it by position (1
			// URL, 2 GMLID, 3 DATA), so this column order must stay as declared.
			String sqlDynamizers="CREATE TABLE DYNAMIZERS ("
					+ "URL TEXT NOT NULL,"
					+ "GMLID TEXT NOT NULL ,"
					+ "DATA BLOB NOT NULL"
					+ ")";

			// Each CREATE INDEX comes after the CREATE TABLE it indexes, since an index on a table
			// that does not exist yet fails.
			String[] sqls= new String[] {
					sqlentity,entityIndex0,
					sqlmetadata,sqlmaterial,sqlTexture,sqlImage,
					urlIndex,sqltemplate,sqlExtensionSchema,sqlTextureVertice,
					sqlLinkObject,sqlDynamizers
			};
			for(int i=0;i<sqls.length;i++) {
				String sql=sqls[i];
				stmt.executeUpdate(sql);
			}

			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}

	}
	/**
	 * Writes a whole SEMObject as one transaction. The order is entities, metadata, materials,
	 * texture vertices, images and textures, templates, extension schemas, dynamizers and link
	 * objects, and last the attribute rows. Entities and metadata are read without a null check,
	 * so both must be set. Every other list may be null and is then skipped. Any exception rolls
	 * back all of these inserts and is rethrown as IllegalStateException with the original as its
	 * cause.
	 */
	@Override
	public void insertSEMData(SEMObject semObject) {
		PreparedStatement statement=null;
		PreparedStatement templateStatement;

		try {
			connect();
			// Turning auto-commit off puts every insert below into one transaction, so the
			// rollback in the catch block can undo all of them.
			connection.setAutoCommit(false);
			// This plain Statement is used only for the concatenated texture-vertex inserts and
			// the ATTRIBUTE CREATE. The PreparedStatements built in the loops are not stored in
			// stmt.
			stmt=connection.createStatement();

			List<Entity> entities=semObject.getEntities();
			for(int i=0;i<entities.size();i++) {
				Entity entity=entities.get(i);
				String sqlEntity="INSERT INTO ENTITY (DATA,SCHEMA,UUID) VALUES(?,?,?)";
				statement=connection.prepareStatement(sqlEntity);
				statement.setString(1,entity.getData());
				statement.setInt(2,entity.getSchema());
				statement.setString(3, entity.getUuid());
				statement.execute();
			}
			/* 插入元数据 */
			Metadata metadata=semObject.getMetadata();


			String sqlMetadata="INSERT INTO METADATA (METADATA,VERSION) VALUES (?,?)";
			statement=connection.prepareStatement(sqlMetadata);
			statement.setString(1, gson.toJson(metadata.getMetadata()));
			statement.setString(2, String.valueOf(metadata.getVersion()));
			statement.execute();



			/* 插入材质 */
			List<Material> materials=semObject.getMaterials();
			if(materials!=null) {
				for(int j=0;j<materials.size();j++) {
					Material material=materials.get(j);
					String sqlmaterial="INSERT INTO MATERIAL(DATA) VALUES(?)";
					statement=connection.prepareStatement(sqlmaterial);
					statement.setString(1, gson.toJson(material.getData()));
					statement.execute();
				}
			}

			/*插入纹理顶点*/
			List<List<Double>> textureVertices=semObject.getTextureVertices();
			if(textureVertices!=null) {
				for(int i=0;i<textureVertices.size();i++) {
					List<Double> tex=textureVertices.get(i);
					// Each vertex must hold at least two values. Only elements 0 and 1 are
					// written, as the text of each Double inside quotes, for example
					// ('0.5','1.0').
					String sqlTex = "INSERT INTO TEXTUREVERTICE (X,Y) VALUES ('"
							+tex.get(0)+"','"
							+tex.get(1)+"')";

					stmt.executeUpdate(sqlTex);
				}
			}

			List<Texture> textures=semObject.getTextures();
			List<Image> images=semObject.getImages();
			// Images are written only when textures is non-null, and images must then be non-null
			// too. The loop stops at the first null image or image with null data, so images after
			// it are not written.
			if(textures!=null) {
				for(int i=0;i<images.size();i++) {
					Image imageI=images.get(i);
					if(imageI==null) {
						break;
					}
					byte[] image=imageI.getData();
					if(image==null) {
						break;
					}
					String sqlImage = "INSERT INTO IMAGE(IMAGE,NAME) VALUES (?,?)";
					statement=connection.prepareStatement(sqlImage);
					statement.setBytes(1, image);
					statement.setString(2, images.get(i).getName());
					statement.execute();
				}
				for(int i=0;i<textures.size();i++) {
					Texture texture=textures.get(i);
					String sqlTexture = "INSERT INTO TEXTURE(PARAM) VALUES (?)";
					statement=connection.prepareStatement(sqlTexture);
					statement.setString(1,gson.toJson(texture.getParam()));
					statement.execute();
				}
			}

			/* 插入模板 */
			List<Templates> templates=semObject.getTemplates();
			if(templates!=null) {
				for(int i=0;i<templates.size();i++) {
					Templates template=templates.get(i);
					String sqlTemplate = "INSERT INTO TEMPLATE (DATA) VALUES (?)";
					templateStatement=connection.prepareStatement(sqlTemplate);
					templateStatement.setString(1, template.getData());

					templateStatement.execute();
				}
			}
			/*插入扩展模式*/
			List<ExtensionSchema> extensionSchemas=semObject.getExtensionSchema();
			if(extensionSchemas!=null) {
				for(int i=0;i<extensionSchemas.size();i++) {
					ExtensionSchema extensionSchema=extensionSchemas.get(i);
					String sqlextensionSchema="INSERT INTO EXTEMSIONSCHEMA(NAME,DATA)VALUES(?,?)";
					statement=connection.prepareStatement(sqlextensionSchema);
					// The parameters follow this INSERT's column list (NAME first, then DATA), not
					// the order of the CREATE statement.
					statement.setString(1, extensionSchema.getName());
					statement.setString(2, extensionSchema.getData());
					statement.execute();
				}
			}

			// insert dynamizers

			List<Dynamizer> dynamizers = semObject.getDynamizers();
			if (dynamizers != null) {
				for (int i = 0; i < dynamizers.size(); i++) {
					Dynamizer dynamizer = dynamizers.get(i);
					String sqlDynamizer = "INSERT INTO DYNAMIZERS(URL,GMLID,DATA) VALUES(?,?,?)";
					statement = connection.prepareStatement(sqlDynamizer);
					statement.setString(1, dynamizer.getUrl());
					statement.setString(2, dynamizer.getGmlId());
					statement.setBytes(3, dynamizer.getData());

					statement.execute();
				}
			}


			/*插入链接信息**/
			List<LinkObject> linkObjects =semObject.getLinkObjects();
			if(linkObjects!=null) {
				for(int i=0;i<linkObjects.size();i++) {
					LinkObject linkObject=linkObjects.get(i);
					String sqlLinkObject = "INSERT INTO LINKOBJECT(TYPE,DATA,LOCATION,ENTITY_ID) VALUES(?,?,?,?)";
					statement=connection.prepareStatement(sqlLinkObject);
					statement.setInt(1,linkObject.getType());
					// DATA is bound as a java.sql.Blob, which gLinkObject reads back with getBlob.
					statement.setBlob(2, linkObject.getData());
					statement.setString(3, linkObject.getLocation());
					statement.setInt(4, linkObject.getEntityId());
					statement.execute();
				}
			}			
			/*insert attribute*/
			List<Attribute> attribute=semObject.getAttribute();
			/*值域不确定，取全部列属性取最大值*/
			int num=0;
			// num ends up as the largest cols size across all attributes. With attributes of 2, 5
			// and 3 columns, num is 5 and a new table gets COL0 through COL4.
			if(attribute!=null) {
				for(int i=0;i<attribute.size();i++) {
					Attribute attr=attribute.get(i);
					List<String> cols=attr.getCols();
					if(cols!=null) {
						if(cols.size()>num) {
							num=cols.size();
						}
					}
				}
			}
			/*动态创建属性表*/
			ResultSet res=connection.getMetaData().getTables(null, null, "ATTRIBUTE", null);
			// The table is created only when it is absent, so the first call that reaches this
			// point fixes its column count. Attributes written by later calls must not need more
			// columns than that table has.
			if(!res.next()) {
				// The columns are declared INTEGER while the values below are bound as strings.
				// SQLite's INTEGER affinity stores numeric-looking text as integers and keeps any
				// other text as text.
				String sqlAttribute="CREATE TABLE ATTRIBUTE (ID INTEGER PRIMARY KEY NOT NULL";
				for(int i=0;i<num;i++) {
					sqlAttribute+=",COL"+i+" INTEGER";
				}
				sqlAttribute+=");";
				stmt.executeUpdate(sqlAttribute);
			}
			// The rows are inserted whether the table was just created or already there.
			if(attribute!=null) {
				for(int i=0;i<attribute.size();i++) {
					Attribute attr=attribute.get(i);
					// Builds one INSERT per attribute. The ID is concatenated into VALUES and each
					// column value is bound. For id 7 with two cols the SQL is INSERT INTO
					// ATTRIBUTE (ID,COL0,COL1) VALUES (7,?,?). With no cols it is INSERT INTO
					// ATTRIBUTE (ID) VALUES (7).
					String sql="INSERT INTO ATTRIBUTE (ID";
					String field="";
					String fieldValue=" ("+attr.getId();
					List<String>cols=attr.getCols();
					// an attribute without columns keeps its id alone
					if(cols==null) cols=new ArrayList<String>();
					for(int j=0;j<cols.size();j++) {
						field+=",COL"+j;
						fieldValue+=",?";
					}
					sql+=field+") VALUES"+fieldValue+")";
					statement=connection.prepareStatement(sql);
					for(int j=0;j<cols.size();j++) {
						statement.setString(j+1, cols.get(j));
					}
					statement.execute();
				}
			}

		}catch(Exception e) {
			// Nothing of a failed insert is kept, and the caller is told of the failure.
			try {
				if (connection != null) connection.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// The caller gets an unchecked exception whose cause is the original failure, after
			// the rollback has run.
			throw new IllegalStateException(e);
		}finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				try {
					// After a failure the rollback above has left nothing to commit.
					connection.commit();
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts the MATERIAL rows. COUNT(*) yields exactly one row, and its first column is returned.
	 * Any failure is printed, and the method then returns 0.
	 */
	@Override
	public Integer getMaterialSize() {
		try {
			connect();

			connection.setAutoCommit(false);
			stmt=connection.createStatement();

			String sqlmaterial="SELECT COUNT(*) FROM MATERIAL";
			ResultSet rs=stmt.executeQuery(sqlmaterial);

			return rs.getInt(1);


		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return 0;

	}

	/**
	 * A single insert on a fresh connection, whose JDBC default is auto-commit, so the row is
	 * committed when execute returns. Failures are printed and not rethrown, so a caller cannot
	 * tell that the insert failed.
	 */
	@Override
	public void insertEntity(Entity entity) {

		String sqlEntity="INSERT INTO ENTITY (DATA,SCHEMA,UUID) VALUES(?,?,?)";
		PreparedStatement statement;
		try {
			connect();
			statement=connection.prepareStatement(sqlEntity);
			statement.setString(1,entity.getData());
			statement.setInt(2,entity.getSchema());
			statement.setString(3, entity.getUuid());
			statement.execute();
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Reuses one prepared statement for all rows and flushes in batches. materials must be
	 * non-null. Batches committed before a SQLException stay in the table.
	 */
	@Override
	public void insertMaterial(List<Material> materials) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlmaterial="INSERT INTO MATERIAL(DATA) VALUES(?)";
			PreparedStatement statement=connection.prepareStatement(sqlmaterial);
			boolean pending=false;
			for(int i=0;i<materials.size();i++) {
				Material material=materials.get(i);

				statement.setString(1, gson.toJson(material.getData()));
				statement.addBatch();
				// Flushes when i is 0, 1000, 2000 and so on, so the first batch holds one row and
				// later ones hold 1000. pending is true while rows are waiting since the last flush.
				// For 2500 materials the flushes carry 1, 1000 and 1000 rows, and the final flush
				// carries 499. An empty list executes nothing and commits nothing.
				if(i%1000==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue ;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Follows the same flush pattern as insertMaterial at multiples of 1000. For 3 link objects
	 * the flush after the first row carries 1 row and the final flush carries 2.
	 */
	private void insertLinkObject(List<LinkObject> linkObjects) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlLinkObject = "INSERT INTO LINKOBJECT(TYPE,DATA,LOCATION,ENTITY_ID) VALUES(?,?,?,?)";
			PreparedStatement statement=connection.prepareStatement(sqlLinkObject);
			boolean pending=false;
			for(int i=0;i<linkObjects.size();i++) {
				LinkObject linkObject=linkObjects.get(i);
				statement.setInt(1,linkObject.getType());
				statement.setBlob(2, linkObject.getData());
				statement.setString(3, linkObject.getLocation());
				statement.setInt(4, linkObject.getEntityId());
				statement.addBatch();
				if(i%1000==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Flushes at i = 0, 500, 1000 and so on. For 1200 templates the flushes carry 1, 500 and 500
	 * rows, and the final flush carries 199. Every exception is printed and not rethrown.
	 */
	@Override
	public void insertTemplate(List<Templates> templates) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlTemplate = "INSERT INTO TEMPLATE (DATA) VALUES (?)";
			PreparedStatement statement=connection.prepareStatement(sqlTemplate);
			boolean pending=false;
			for(int i=0;i<templates.size();i++) {
				Templates template=templates.get(i);
				statement.setString(1,template.getData());
				statement.addBatch();
				if(i%500==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * A single insert under the connection's default auto-commit. pre is not stored in stmt, so it
	 * is closed here explicitly before close releases the connection.
	 */
	@Override
	public void insertTemplate(Templates template) {
		String sqlTemplate = "INSERT INTO TEMPLATE (DATA) VALUES (?)";
		PreparedStatement pre=null;
		try {
			connect();
			pre=connection.prepareStatement(sqlTemplate);
			pre.setString(1,template.getData());
			pre.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(pre!=null) {
				try {
					pre.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			close();
		}
	}
	/**
	 * The list must be non-null. Each row binds NAME and then DATA, in the order of the INSERT's
	 * column list.
	 */
	private void insertExtensionSchema(List<ExtensionSchema> extensionSchemas) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlextensionSchema="INSERT INTO EXTEMSIONSCHEMA(NAME,DATA)VALUES(?,?)";

			PreparedStatement statement=connection.prepareStatement(sqlextensionSchema);
			// pending starts true, so an empty list still executes an empty batch and a commit.
			// Otherwise this follows the 500-row pattern: flushes at i = 0, 500, 1000 and so on.
			boolean pending=true;
			for(int i=0;i<extensionSchemas.size();i++) {
				ExtensionSchema extensionSchema=extensionSchemas.get(i);
				statement.setString(1,extensionSchema.getName());
				statement.setString(2,extensionSchema.getData());
				statement.addBatch();
				if(i%500==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue ;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Flushes at i = 0, 500, 1000 and so on. For 501 entities the flushes carry 1 and 500 rows and
	 * no final flush runs, because pending was reset at i = 500.
	 */
	@Override
	public void insertEntities(List<Entity> entities) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlEntity="INSERT INTO ENTITY (DATA,SCHEMA,UUID) VALUES(?,?,?)";
			PreparedStatement statement=connection.prepareStatement(sqlEntity);
			boolean pending=false;
			for(int i=0;i<entities.size();i++) {
				Entity entity=entities.get(i);
				statement.setString(1, entity.getData());
				statement.setInt(2, entity.getSchema());
				statement.setString(3, entity.getUuid());
				statement.addBatch();
				if(i%500==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Stores pre in stmt so close releases it. Runs under default auto-commit. Because VERSION is
	 * the primary key, inserting an existing version fails, and that failure is only printed.
	 */
	@Override
	public void insertMetadata(Metadata metadata) {
		try {

			connect();

			/* 插入元数据 */
			String sqlMetadata="INSERT INTO METADATA (METADATA,VERSION) VALUES (?,?)";
			PreparedStatement pre=connection.prepareStatement(sqlMetadata);
			stmt=pre;
			pre.setString(1, gson.toJson(metadata.getMetadata()));
			pre.setString(2, String.valueOf(metadata.getVersion()));
			pre.executeUpdate();
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Binds each vertex's first two elements as doubles, so every inner list needs at least two
	 * values. The list itself must be non-null.
	 */
	@Override
	public void insertTextureVertices(List<List<Double>> textureVertices) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlTex="INSERT INTO TEXTUREVERTICE (X,Y) VALUES (?,?)";
			PreparedStatement pre=connection.prepareStatement(sqlTex);
			boolean flushed=false;
			for(int i=0;i<textureVertices.size();i++) {
				List<Double> tex=textureVertices.get(i);
				pre.setDouble(1,tex.get(0));
				pre.setDouble(2,tex.get(1));
				pre.addBatch();
				// Unlike pending elsewhere, flushed is true right after a flush. The final
				// flush runs when the last row was not itself flushed. For 12000 vertices the
				// flushes carry 1, 5000 and 5000 rows, and the final one carries 1999. An empty
				// list still runs an empty batch and a commit.
				if(i%5000==0) {
					pre.executeBatch();
					connection.commit();
					flushed=true;
					continue;
				}
				flushed=false;
			}
			if(!flushed) {
				pre.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Flushes every 50 rows, at i = 0, 50, 100 and so on. For 120 images the flushes carry 1, 50
	 * and 50 rows, and the final flush carries 19.
	 */
	@Override
	public void insertImage(List<Image> images) {
		try {
			connect();
			connection.setAutoCommit(false);
			boolean pending=false;
			/*插入图片*/
			String sqlImage = "INSERT INTO IMAGE(IMAGE,NAME) VALUES (?,?)";
			PreparedStatement statement = connection.prepareStatement(sqlImage);
			for(int i=0;i<images.size();i++) {
				byte[]image=images.get(i).getData();
				statement.setBytes(1, image);
				statement.setString(2,images.get(i).getName());
				statement.addBatch();
				if(i%50==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Stores each texture's param as Gson JSON and flushes at multiples of 1000, like
	 * insertMaterial.
	 */
	@Override
	public void insertTexture(List<Texture> textures) {
		try {
			connect();
			connection.setAutoCommit(false);
			boolean pending=false;
			/*插入纹理*/
			String sqlTexture = "INSERT INTO TEXTURE(PARAM) VALUES (?)";
			PreparedStatement statement = connection.prepareStatement(sqlTexture);
			for(int i=0;i<textures.size();i++) {
				Texture texture=textures.get(i);
				statement.setString(1,gson.toJson(texture.getParam()));
				statement.addBatch();
				if(i%1000==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}

	}

	/**
	 * Returns every UUID in the order SQLite yields them, since there is no ORDER BY. An empty
	 * table gives an empty list, and a failure gives null.
	 */
	@Override
	public List<String> getAllUUID() {
		try {
			/*get all entity uuid*/
			connect();
			stmt=connection.createStatement();
			String sql="SELECT UUID FROM ENTITY;";
			ResultSet resultset=stmt.executeQuery(sql);
			List<String> res=new ArrayList<String>();
			while(resultset.next()) {
				String uuid=resultset.getString("UUID");
				res.add(uuid);
			}
			return res;

		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * gEntitiesFromResult closes stmt and the connection itself, so the close in finally meets
	 * objects that are already closed. Closing a JDBC Statement or Connection that is already
	 * closed has no effect.
	 */
	@Override
	public Entity getEntityByUUID(String uuid) {
		try {
			connect();
			String sql="SELECT * FROM ENTITY WHERE UUID = ?;";
			PreparedStatement pre=connection.prepareStatement(sql);
			stmt=pre;
			pre.setString(1, uuid);
			ResultSet res=pre.executeQuery();
			List<Entity> entity = gEntitiesFromResult(res);
			// null when no row matches. When several rows share the UUID, the first is returned.
			return entity.isEmpty() ? null : entity.get(0);
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * ID is the primary key, so at most one row matches. The quoted id is compared through the
	 * column's integer affinity, so '5' matches ID 5.
	 */
	@Override
	public Entity getEntityByID(Integer id) {
		try {
			connect();
			stmt=connection.createStatement();
			String sql="SELECT * FROM ENTITY WHERE ID = '"+id+"';";
			ResultSet res=stmt.executeQuery(sql);
			List<Entity> entities = gEntitiesFromResult(res);
			return entities.get(0);
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Builds an IN list from ids. For [3, 8] the loop gives ID IN ('3','8',' and trimming the last
	 * two characters plus ); gives ID IN ('3','8');. Rows come back in SQLite's order, and ids
	 * without a row are simply absent. An empty list produces ID IN ); which SQLite rejects, so
	 * the error is printed and null is returned.
	 */
	@Override
	public List<Entity> getEntityByIDs(List<Integer> ids) {
		try {
			connect();
			stmt=connection.createStatement();
			String sql="SELECT * FROM ENTITY WHERE ID IN ('";
			for(int i=0;i<ids.size();i++) {
				sql+=ids.get(i)+"','";
			}
			sql=sql.substring(0, sql.length()-2);
			sql+=");";
			ResultSet res=stmt.executeQuery(sql);
			return gEntitiesFromResult(res);
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Deletes at most one row under default auto-commit. Link objects whose ENTITY_ID points at
	 * that row are left untouched.
	 */
	@Override
	public void deleteEntityById(Integer id) {
		try {
			connect();
			stmt=connection.createStatement();
			String sql="DELETE FROM ENTITY WHERE ID = '"+id+"';";
			stmt.execute(sql);
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}

	/**
	 * Removes every row carrying this UUID, since the column is not unique.
	 */
	public void delete(String uuid) {
		try {
			connect();
			String sql="DELETE FROM ENTITY WHERE UUID = ?;";
			PreparedStatement pre=connection.prepareStatement(sql);
			stmt=pre;
			pre.setString(1, uuid);
			pre.execute();
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	/**
	 * Never returns null. If a read fails partway, the list returned holds the IDs read before the
	 * error.
	 */
	@Override
	public List<Integer> queryAllEntityIds(){
		List<Integer> res=new ArrayList<Integer>();
		try {
			/*get all entity ids*/
			connect();
			stmt=connection.createStatement();
			String sql="SELECT ID FROM ENTITY;";
			ResultSet resultset=stmt.executeQuery(sql);
			while(resultset.next()) {
				Integer i=resultset.getInt(1);
				res.add(i);
			}
			return res;

		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return res;
	}
	/**
	 * When newUuid is null, uuid is bound to both placeholders so the UUID stays unchanged. DATA
	 * is always replaced. For ("a", null, d) the statement sets UUID to a and DATA to d on every
	 * row whose UUID is a.
	 */
	@Override
	public void updateEntityByUUID(String uuid,String newUuid,String data) {
		try {
			connect();
			String sql1="UPDATE ENTITY SET UUID = ?, DATA = ? WHERE UUID = ?;";
			PreparedStatement preparedStatement=connection.prepareStatement(sql1);
			if(newUuid!=null) {
				preparedStatement.setString(1, newUuid);
			}else {
				preparedStatement.setString(1, uuid);
			}
			preparedStatement.setString(2, data);
			preparedStatement.setString(3, uuid);
			preparedStatement.executeUpdate();
			preparedStatement.close();
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}

	/**
	 * Each g* helper connects and closes on its own, so the connection opened here is closed by
	 * the first helper and reopened by connect in the next one. Most helpers swallow their own
	 * errors and return null or an empty collection, so the object returned may be only partly
	 * filled.
	 */
	@Override
	public SEMObject getSEMFromDB() {
		SEMObject semObject=new SEMMemoryObject();

		try {
			connect();
			stmt=connection.createStatement();
			/*元数据*/
			Metadata metadata=gMetadataFromDB();

			semObject.setEntities(gEntitiesFromDB());
			semObject.setExtensionSchema(gExtensionSchemasFromDB());
			semObject.setMaterials(gMaterialFromDB());
			semObject.setImages(gImagesFromDB());
			semObject.setTextures(gTexturesFromDB());
			semObject.setTemplates(gTemplatesFromDB());
			semObject.setMetadata(metadata);
			semObject.setLinkObjects(gLinkObject());
			semObject.setTextureVertices(gTextureVertices());
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return semObject;
	}
	/**
	 * Returns the bytes of the first row whose NAME equals url. When no row matches it prints a
	 * message and returns null, and it also returns null on any error.
	 */
	@Override
	public byte[] getImageByUrl(String url) {
		String sql="SELECT IMAGE FROM IMAGE WHERE NAME = ?;";

		try {
			connect();
			PreparedStatement pre=connection.prepareStatement(sql);
			stmt=pre;
			pre.setString(1, url);
			ResultSet resultSet=pre.executeQuery();
			if(resultSet.next()) {

				return resultSet.getBytes(1);
			}else {
				System.out.println("找不到该图片"+url);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Returns each row as a two-element list [x, y] in SQLite's order, with getDouble converting
	 * the TEXT columns. It returns the list even on failure, so the result is never null.
	 */
	@Override
	public List<List<Double>> gTextureVertices(){
		List<List<Double>> res=new ArrayList<List<Double>>();
		String sqlTex = "SELECT * FROM TEXTUREVERTICE;";
		try {
			connect();
			stmt=connection.createStatement();
			ResultSet resultSet=stmt.executeQuery(sqlTex);
			while(resultSet.next()) {
				Double x = resultSet.getDouble("X");
				Double y = resultSet.getDouble("Y");
				List<Double> temp=new ArrayList<Double>();
				temp.add(x);
				temp.add(y);
				res.add(temp);
			}
			return res;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return res;
	}
	/**
	 * id is the raw row ID, which starts at 1, unlike gTextureVerticesByIndex, which adds one to a
	 * zero-based index. Returns null when no row has that ID.
	 */
	@Override
	public List<Double> gTextureVerticesById(Integer id){
		String sqlTex = "SELECT * FROM TEXTUREVERTICE WHERE ID = '"+id+"';";
		try {
			connect();
			stmt=connection.createStatement();
			ResultSet resultSet=stmt.executeQuery(sqlTex);
			if(!resultSet.next()) {
				return null;
			}
			else {
				Double x = resultSet.getDouble("X");
				Double y = resultSet.getDouble("Y");
				List<Double> temp=new ArrayList<Double>();
				temp.add(x);
				temp.add(y);
				return temp;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * indexList holds zero-based indexes. Each is shifted to ID index+1 in the query and shifted
	 * back for the map key. [0, 4] becomes ID IN ('1','5'); and yields keys 0 and 4. Indexes
	 * without a row are missing from the map.
	 */
	@Override
	public Map<Integer, List<Double>> gTextureVerticesPart(List<Integer> indexList){
		Map<Integer, List<Double>> res=new HashMap<Integer,List<Double>>();
		String sqlTex = "SELECT * FROM TEXTUREVERTICE WHERE ID IN ('";
		Integer size = indexList.size();
		for(int i=0;i<size;i++) {
			sqlTex+=(indexList.get(i)+1)+"','";
		}
		// Drops the trailing ,' left by the loop, the same way as in getEntityByIDs.
		sqlTex=sqlTex.substring(0,sqlTex.length()-2);
		sqlTex+=");";
		try {
			connect();
			stmt=connection.createStatement();
			ResultSet resultSet=stmt.executeQuery(sqlTex);
			while(resultSet.next()) {
				Double x = resultSet.getDouble("X");
				Double y = resultSet.getDouble("Y");
				Integer index = resultSet.getInt("ID");
				List<Double> temp=new ArrayList<Double>();
				temp.add(x);
				temp.add(y);
				res.put(index-1, temp);
			}
			return res;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		
		return res;
		
	}
	/**
	 * index is zero-based, so index 0 reads the row with ID 1. Any failure is printed, and the
	 * method then returns null.
	 */
	@Override
	public Material gMaterialFromDB(Integer index) {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlMaterial="SELECT * FROM MATERIAL WHERE ID = '"+(index+1)+"';";
			ResultSet resMaterial=stmt.executeQuery(sqlMaterial);
			Material material=new Material();
			material.setId(resMaterial.getInt("ID"));
			material.setData(gson.fromJson(resMaterial.getString("DATA"), MaterialData.class));
			return material;
		}catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			close();
		}

		return null;
	}
	
	/**
	 * Null entries are skipped. [2, null, 0] queries ID IN ('3','1'); and yields keys 2 and 0. If
	 * the list is empty or all null, the trimmed SQL is invalid and the method returns null,
	 * whereas gTexturesFromDB(List) returns an empty map in that case.
	 */
	@Override
	public Map<Integer,Material> gMaterialsFromDB(List<Integer> indexList){
		try {
			connect();
			stmt=connection.createStatement();
			String sqlMat = "SELECT * FROM MATERIAL WHERE ID IN ('";
			Integer size = indexList.size();
			for(int i=0;i<size;i++) {
				Integer indexI = indexList.get(i);
				if(indexI!=null) {
					sqlMat+=(indexI+1)+"','";
				}
			}
			sqlMat=sqlMat.substring(0,sqlMat.length()-2);
			sqlMat+=");";
			ResultSet resMaterial=stmt.executeQuery(sqlMat);
			Map<Integer,Material> materials=new HashMap<Integer,Material>();
			while(resMaterial.next()) {
				Material material=new Material();
				int id=resMaterial.getInt("ID");
				material.setId(id);
				material.setData(gson.fromJson(resMaterial.getString("DATA"), MaterialData.class));
				materials.put(id-1, material);
			}
			return materials;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * 获取单个纹理
	 */
	@Override
	public Texture gTextureById(Integer id){
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTexture="SELECT * FROM TEXTURE WHERE ID = '"+id+"';";
			ResultSet resTexture=stmt.executeQuery(sqlTexture);
			Texture texture=new Texture();
			texture.setId(resTexture.getInt("ID"));
			texture.setParam(gson.fromJson(resTexture.getString("PARAM"),TextureData.class));
			return texture;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	
	@Override
	public Texture gTextureFromDB(Integer index) {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTexture="SELECT * FROM TEXTURE WHERE ID = '"+(index+1)+"';";
			ResultSet resTexture=stmt.executeQuery(sqlTexture);
			Texture texture=new Texture();
			texture.setId(resTexture.getInt("ID"));
			texture.setParam(gson.fromJson(resTexture.getString("PARAM"),TextureData.class));
			return texture;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * index is zero-based and reads ID index+1, unlike gTemplatesById, which takes the raw ID.
	 */
	@Override
	public Templates gTemplatesFromDB(Integer index) {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTemplate="SELECT * FROM TEMPLATE WHERE ID = '"+(index+1)+"'";
			ResultSet resTemplate=stmt.executeQuery(sqlTemplate);
			Templates template=new Templates();
			template.setId(resTemplate.getInt("ID"));
			template.setData(resTemplate.getString("DATA"));
			return template;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * id is the raw row ID, with no offset applied. Returns null on failure.
	 */
	@Override
	public Templates gTemplatesById(Integer id){
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTemplate="SELECT * FROM TEMPLATE WHERE ID = '"+id+"'";
			ResultSet resTemplate=stmt.executeQuery(sqlTemplate);
			Templates template=new Templates();
			template.setId(resTemplate.getInt("ID"));
			template.setData(resTemplate.getString("DATA"));
			return template;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	@Override
	public List<Double> gTextureVerticesByIndex(Integer index) {
		try {
			connect();
			stmt = connection.createStatement();
			String sqlTex="SELECT * FROM TEXTUREVERTICE WHERE ID = '"
					+(index+1)+"';";
			ResultSet resultSet = stmt.executeQuery(sqlTex);
			Double x=resultSet.getDouble("X");
			Double y=resultSet.getDouble("Y");
			List<Double> temp=new ArrayList<Double>();
			temp.add(x);
			temp.add(y);
			return temp;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Copies every column into a LinkObject, with DATA taken as a Blob. Returns null on failure.
	 */
	@Override
	public List<LinkObject> gLinkObject(){
		try{
			connect();
			stmt=connection.createStatement();

			List<LinkObject> res=new ArrayList<LinkObject>();
			String sqlLinkObject="SELECT * FROM LINKOBJECT;";
			ResultSet resultSet=stmt.executeQuery(sqlLinkObject);	
			while(resultSet.next()){
				LinkObject linkObject=new LinkObject();
				linkObject.setId(resultSet.getInt("ID"));
				linkObject.setData(resultSet.getBlob("DATA"));
				linkObject.setType(resultSet.getInt("TYPE"));
				linkObject.setLocation(resultSet.getString("LOCATION"));
				linkObject.setEntityId(resultSet.getInt("ENTITY_ID"));
				res.add(linkObject);
			}
			return res;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return null;
	}
	/**
	 * Loads every image's full BLOB into memory at once. Returns null on failure.
	 */
	@Override
	public List<Image> gImagesFromDB(){

		try{
			connect();
			stmt=connection.createStatement();
			List<Image> res=new ArrayList<Image>();
			String sqlImages="SELECT * FROM IMAGE;";
			ResultSet resultSet=stmt.executeQuery(sqlImages);

			while(resultSet.next()){
				Image image=new Image();
				image.setId(resultSet.getInt("ID"));
				image.setData(resultSet.getBytes("IMAGE"));
				image.setName(resultSet.getString("NAME"));
				res.add(image);
			}
			return res;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			close();
		}
		return null;	
	}
	/**
	 * Row parsing and the closing of stmt and the connection are done by gEntitiesFromResult.
	 */
	@Override
	public List<Entity> gEntitiesFromDB(){
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT * FROM ENTITY;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return gEntitiesFromResult(resEntity);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * Returns null on failure, unlike getMaterialSize, which returns 0.
	 */
	@Override
	public Integer gEntitiesSizeFromDB(){
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT COUNT(*) FROM ENTITY;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return resEntity.getInt(1);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Selects a half-open range of raw IDs. start 1 and end 11 return the rows with IDs 1 to 10
	 * that still exist. A null bound is concatenated as null, and a comparison with NULL matches
	 * no rows.
	 */
	@Override
	public List<Entity> gEntitiesFromDB(Integer start,Integer end) {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT * FROM ENTITY WHERE ID >= "+start+" AND ID < "+end+";";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return gEntitiesFromResult(resEntity);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Shared row parser for the entity readers. It reads every row and then closes stmt and the
	 * connection in finally, so it must be the last database use in the method that calls it. A
	 * SQLException is rethrown to the caller's catch. A failure reading UUID is ignored and leaves
	 * that entity's uuid unset.
	 */
	private List<Entity> gEntitiesFromResult(ResultSet resEntity) throws SQLException{
		List<Entity> res=new ArrayList<Entity>();
		try {
			int i =0;
			while(resEntity.next()) {
				i++;
				Entity entity=new Entity();
				entity.setId(resEntity.getInt("ID"));
				entity.setData(resEntity.getString("DATA"));
				entity.setSchema(resEntity.getInt("SCHEMA"));
				try {
					entity.setUuid(resEntity.getString("UUID"));
				}catch(Exception e) {

				}
				res.add(entity);
			}
			return res;
		}catch(SQLException e) {
			throw e;
		}finally {
			close();
		}
	}
	/**
	 * Parses its rows directly instead of through gEntitiesFromResult, so only the finally here
	 * closes the connection. The schema is concatenated as an int.
	 */
	@Override
	public List<Entity> gEntitiesBySchema(int schema){
		try {
			connect();
			stmt=connection.createStatement();
			List<Entity> res=new ArrayList<Entity>();
			String sqlEntity="SELECT * FROM ENTITY WHERE SCHEMA = "+schema+";";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			while(resEntity.next()) {
				Entity entity=new Entity();
				entity.setId(resEntity.getInt("ID"));
				entity.setData(resEntity.getString("DATA"));
				try {
					entity.setUuid(resEntity.getString("UUID"));

				}catch(Exception e) {

				}
				res.add(entity);
			}
			return res;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * With several metadata rows, each overwrites the last, so the final row wins. An empty table
	 * yields a Metadata with nothing set.
	 */
	@Override
	public Metadata gMetadataFromDB() {
		try {
			connect();
			stmt=connection.createStatement();
			Metadata mt=new Metadata();
			String sqlMetadata="SELECT * FROM METADATA;";
			ResultSet resMetadata=stmt.executeQuery(sqlMetadata);

			while(resMetadata.next()) {
				mt.setMetadata(gson.fromJson(resMetadata.getString("METADATA"),MetadataData.class));
				mt.setVersion(resMetadata.getString("VERSION"));
			}
			return mt;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * Returns the materials in SQLite's order. It returns the list even on failure, so the result
	 * is never null.
	 */
	@Override
	public List<Material> gMaterialFromDB() {
		List<Material> materials=new ArrayList<Material>();
		try {
			connect();
			stmt=connection.createStatement();
			String sqlMaterial="SELECT * FROM MATERIAL;";
			ResultSet resMaterial=stmt.executeQuery(sqlMaterial);
			while(resMaterial.next()) {
				Material material=new Material();
				material.setId(resMaterial.getInt("ID"));
				material.setData(gson.fromJson(resMaterial.getString("DATA"), MaterialData.class));
				materials.add(material);
			}
			return materials;
		}catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			close();
		}
		return materials;
	}

	@Override
	public List<Texture> gTexturesFromDB() {
		List<Texture> textures=new ArrayList<Texture>();
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTexture="SELECT * FROM TEXTURE;";
			ResultSet resTexture=stmt.executeQuery(sqlTexture);
			while(resTexture.next()) {
				Texture texture=new Texture();
				texture.setId(resTexture.getInt("ID"));
				texture.setParam(gson.fromJson(resTexture.getString("PARAM"),TextureData.class));
				textures.add(texture);
			}
			return textures;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return textures;
	}
	/**
	 * Shifts zero-based indexes to IDs and back, the same way as gTextureVerticesPart. [1] queries
	 * ID 2 and stores it under key 1. On failure the map is returned with whatever it holds.
	 */
	@Override
	public Map<Integer, Texture> gTexturesFromDB(List<Integer> indexList) {
		Map<Integer, Texture> res=new HashMap<Integer,Texture>();
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTexture="SELECT * FROM TEXTURE WHERE ID IN ('";
			Integer size = indexList.size();
			for(int i=0;i<size;i++) {
				sqlTexture+=(indexList.get(i)+1)+"','";
			}
			sqlTexture=sqlTexture.substring(0,sqlTexture.length()-2);
			sqlTexture+=");";
			ResultSet resTexture=stmt.executeQuery(sqlTexture);
			while(resTexture.next()) {
				Texture texture=new Texture();
				int id=resTexture.getInt("ID");
				texture.setId(id);
				texture.setParam(gson.fromJson(resTexture.getString("PARAM"),TextureData.class));
				res.put(id-1, texture);
			}
			return res;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return res;
	}
	
	/**
	 * Returns every template with its raw ID. The list is returned even on failure, so the result
	 * is never null.
	 */
	@Override
	public List<Templates> gTemplatesFromDB() {
		List<Templates> templates=new ArrayList<Templates>();
		try {
			connect();
			stmt=connection.createStatement();
			String sqlTemplate = "SELECT * FROM TEMPLATE";
			ResultSet resTemplate=stmt.executeQuery(sqlTemplate);
			while(resTemplate.next()) {
				Templates template = new Templates();
				template.setId(resTemplate.getInt("ID"));
				template.setData(resTemplate.getString("DATA"));
				templates.add(template);
			}
			return templates;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return templates;
	}
	/**
	 * Reads ID, NAME and DATA by column name. On failure it returns the list built so far.
	 */
	@Override
	public List<ExtensionSchema> gExtensionSchemasFromDB(){
		List<ExtensionSchema> extensionSchemas=new ArrayList<ExtensionSchema>();
		try {
			connect();
			stmt=connection.createStatement();
			String sqlExtensionSchema="SELECT * FROM EXTEMSIONSCHEMA";
			ResultSet resExtensionSchema=stmt.executeQuery(sqlExtensionSchema);
			while(resExtensionSchema.next()) {
				ExtensionSchema extensionSchema = new ExtensionSchema();
				extensionSchema.setId(resExtensionSchema.getInt("ID"));
				extensionSchema.setName(resExtensionSchema.getString("NAME"));
				extensionSchema.setData(resExtensionSchema.getString("DATA"));
				extensionSchemas.add(extensionSchema);
			}
			return extensionSchemas;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return extensionSchemas;
	}
	/**
	 * 关闭连接
	 */
	private void close() {
		/* Shutdown database connection */
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 建立连接
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	private void connect() throws ClassNotFoundException,SQLException{
		if(connection==null||connection.isClosed()) {
			String url="jdbc:sqlite:"+path;
			Class.forName("org.sqlite.JDBC");
			connection=DriverManager.getConnection(url);
		}
	}
	/**
	 * 是否具有实例
	 */
	public boolean hasInstance() {
		if(path==null||path.equals("")) {
			return false;
		}
		return true;
	}
	/**
	 * Counts the texture vertices and returns null on failure.
	 */
	@Override
	public Integer getTextureVerticesSizeFromDB() {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT COUNT(*) FROM TEXTUREVERTICE;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return resEntity.getInt(1);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * Counts the stored images and returns null on failure.
	 */
	@Override
	public Integer getImagesSizeFromDB() {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT COUNT(*) FROM IMAGE;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return resEntity.getInt(1);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	/**
	 * Counts the templates and returns null on failure.
	 */
	@Override
	public Integer getTemplateSizeFromDB() {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT COUNT(*) FROM TEMPLATE;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return resEntity.getInt(1);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Counts the textures and returns null on failure.
	 */
	@Override
	public Integer getTexturesSizeFromDB() {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlEntity="SELECT COUNT(*) FROM TEXTURE;";
			ResultSet resEntity=stmt.executeQuery(sqlEntity);
			return resEntity.getInt(1);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}

	
	/**
	 * Reads the columns by position, relying on the URL, GMLID, DATA order of the CREATE
	 * statement. Returns null on failure.
	 */
	@Override
	public List<Dynamizer> getDynamizers() {
		try {
			connect();
			stmt=connection.createStatement();
			String sqlDynamizers="SELECT * FROM DYNAMIZERS;";
			ResultSet resDynamizers=stmt.executeQuery(sqlDynamizers);
			List<Dynamizer> res=new ArrayList<Dynamizer>();
			while(resDynamizers.next()) {
				String url=resDynamizers.getString(1);
				String gmlId=resDynamizers.getString(2);
				byte[] bytes=resDynamizers.getBytes(3);
				Dynamizer dynamizer=new Dynamizer(url, gmlId, bytes);
				res.add(dynamizer);
			}
			return res;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	/**
	 * Returns the first row matching gmlId, reusing the argument as the id rather than reading
	 * column 2. Returns null when no row matches or when an error occurs.
	 */
	@Override
	public Dynamizer getDynamizer(String gmlId) {
		try {
			connect();
			String sqlDynamizers="SELECT * FROM DYNAMIZERS WHERE GMLID = ?;";
			PreparedStatement pre=connection.prepareStatement(sqlDynamizers);
			stmt=pre;
			pre.setString(1, gmlId);
			ResultSet resDynamizers=pre.executeQuery();
			if(!resDynamizers.next()) {
				return null;
			}else {
				String url=resDynamizers.getString(1);
				byte[] bytes=resDynamizers.getBytes(3);
				return new Dynamizer(url, gmlId, bytes);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			close();
		}
		return null;
	}
	
	/**
	 * Appends rows and never replaces existing ones, so the same GMLID can occur more than once.
	 * getDynamizer then returns only the first of them.
	 */
	@Override
	public void setDynamizers(List<Dynamizer> dynamizers) {
		try {
			connect();
			connection.setAutoCommit(false);
			String sqlmaterial="INSERT INTO DYNAMIZERS(URL,GMLID,DATA) VALUES(?,?,?)";
			PreparedStatement statement=connection.prepareStatement(sqlmaterial);
			boolean pending=false;
			for(int i=0;i<dynamizers.size();i++) {
				Dynamizer dynamizer=dynamizers.get(i);
				
				statement.setString(1, dynamizer.getUrl());
				statement.setString(2, dynamizer.getGmlId());
				statement.setBytes(3, dynamizer.getData());
				statement.addBatch();
				// Flushes at i = 0, 1000, 2000 and so on. The first batch holds one row, and pending
				// marks rows still waiting.
				if(i%1000==0) {
					statement.executeBatch();
					connection.commit();
					pending=false;
					continue ;
				}
				pending=true;
			}
			if(pending) {
				statement.executeBatch();
				connection.commit();
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
		}catch(SQLException e) {
			e.printStackTrace();
		}finally {
			close();
		}
	}
	
	
}
