package com.jalnotor.rt.ace.app;

import com.els.util.ServletLogging;
import com.jalnotor.datasource.PSTConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This is the document builder class.  Currently this class allows for 
 * the resultset to be represented in a simple XML structure or 
 * HTML with the XML details being in an XMP element.
 * This builds the Row XML structure similar to the following:
 * This class will always add the meta data tag.
 * TIMESTAMP and DATE columns are written as the String form of a Timestamp,
 * moved by the TimeZone offset in hours.
 * 
 * 
 * <Recordset>
 * 		<Schema>
 * 			<col_name>TYPE</col_name>
 * 			...
 * 			<col_n>TYPE</col_n>
 * 		</Schema>
 * 		<MetaSchema>
 * 			...
 * 		</MetaSchema>
 * 		<Row_1>
 * 			<col1>DATA</col1>
 * 			...
 * 			<col_n>DATA</col_n>
 * 		</Row_1>
 * 		...
 * 		<Row_N>
 * 			<col1>DATA</col1>
 * 			...
 * 			<col_n>DATA</col_n>
 * 		</Row_N>
 * 		<NumRows>N</NumRows>
 * </Recordset>
 * 
 * And the HTML is similar to the following:
 * 
 * <HTML>
 * <HEAD>
 * <TITLE>
 * </TITLE>
 * <META ...>
 * </HEAD>
 * <BODY>
 * <XMP>
 * <Recordset>
 * RESULTSET ELM'S GOES HERE
 * </Recordset>
 * </XMP>
 * </BODY>
 * </HTML>
 * 
 * There are three sections for meta data, data, and schema.  
 * Each column of the MetaSchema is an element C1 ... Cn holding the
 * following values separated by ':'
 * 		Name, Type, JDBC Type, Class Name, Column Size, Precision, Scale,
 * 		Is Auto-Increment, Is Case-Sensitive, Is Currency, Is Nullable,
 * 		Number of Columns, Is Searchable, Is Signed, Label,
 * 		Catalog Name, Schema Name, Table Name
 *  
 * If character encoding errors arise there are two ways to fix 
 * them.  The first is to provide the encoding when constructing 
 * the DocBuilder instance.  By default the DocBuilder class uses 
 * UTF-8.  Lastly you can always convert the 
 * input string in the client page with the following method:
 * 		new String (String.getBytes("ORIGINAL_CHAR_SET"),"NEW_CHARSET");
 * 
 * When the server encounters a NULL Pointer Exception the page will fill
 * the corresponding field with an empty string.
 */

public class DocBuilder extends ACEBase {

	private ResultSet rst = null;

	private ResultSetMetaData rsmd = null;

	private DocumentBuilderFactory dbf = null;
	
	private DocumentBuilder db = null;
	
	private Document doc = null;
	
	private final String ROOT_ELEMENT = "Recordset",
		SCHEMA = "Schema",
		NUMROWS = "NumRows",
		ROW_ELEMENT = "Row_";

	private TransformerFactory tf = null;
	
	private String enc = "False", charEnc = "UTF-8";
	private boolean converttime = false;
	private int offset = 0;
	private TimeZone zone = null;
	private static TimeZone GMT = TimeZone.getTimeZone("GMT");	
						
	/**
	 * This constructor populates the internal document
	 * which is written out when getXML is called.
	 * 
	 * @param rst This is the result set.
	 * @param doctype This is the document type.
	 * @param enc This can be "Base64" or null.
	 */
	public DocBuilder(ResultSet rst, String doctype, String enc) throws SQLException{
		this(rst,doctype,enc,0);
	}

	/**
	 * rst and doctype cannot be null.
	 * 
	 * @param rst This is the result set.
	 * @param doctype This is the document type.
	 */
	public DocBuilder(ResultSet rst, String doctype) throws SQLException {
		this(rst,doctype,null);
	}			
	/**
	 * This constructor populates the internal document
	 * which is written out when getXML is called.
	 * 
	 * @param rst This is the result set.
	 * @param doctype This is the document type.
	 * @param enc This can be "Base64" or null.
	 * @param offset TimeZone offset in hours, added to TIMESTAMP and DATE values.
	 * @param charEnc This is the String encoding i.e. "UTF8","ISO8859-1"
	 */
	public DocBuilder(ResultSet rst, String doctype, String enc, int offset,String charEnc )throws SQLException{
		if(charEnc != null){
			this.charEnc = charEnc;				
		}
		if(offset != 0){
			this.offset = offset;
			converttime = true;
			
			ServletLogging.log("TimeZone:"+offset,1);
		}
		if(enc != null){
			this.enc = enc;
		}
		setErrorCode(101);
		ServletLogging.log("BuildingDoc",5);
		this.rst = rst;
		rsmd = rst.getMetaData();
		DOMImplementationImpl domimpl = new DOMImplementationImpl();
		Element root = createDocument(domimpl,doctype);
		Element schema = doc.createElement(SCHEMA);
		Element metaSchema = doc.createElement("MetaSchema");
		root.appendChild(schema);
		root.appendChild(metaSchema);
		tf = TransformerFactory.newInstance();
		
		addSchemaElement(schema);
		addMetaSchemaElement(metaSchema);
		addArchiveElement(root);
		setErrorCode(0);
		
	}		
	/**
	 * rst and doctype cannot be null.
	 * 
	 * @param rst This is the result set.
	 * @param doctype This is the document type.
	 * @param enc This can be "Base64" or null.
	 * @param offset TimeZone offset.
	 */
	public DocBuilder(ResultSet rst, String doctype, String enc, int offset) throws SQLException {
		this(rst,doctype,enc,offset,null);		
	}

	/**
	 * This method creates the document OBJECT
	 * 
	 * @param dom This is the DOM implementation.
	 * @param docType This is "HTML" or "XML".
	 * @return Element This is the element the recordset is built in.
	 *
	 **/
	private Element createDocument(DOMImplementationImpl dom,String docType) {
		setErrorCode(102);
		DocumentType dt = null;
		Element retval = null;
		if (docType.equals("HTML")) {
			dt = dom.createDocumentType("HTML","-//W3C//DTD HTML 4.01//EN",null);
			doc = dom.createDocument(null,"HTML",dt);
			Element head = doc.createElement("HEAD");
			doc.getDocumentElement().appendChild(head);
			Element title = createElement("TITLE","Result of Query",false);
			head.appendChild(title);
			Element metaservlet = doc.createElement("META");
			metaservlet.setAttribute("name","servlet");
			metaservlet.setAttribute("description","ACEQUERY");
			head.appendChild(metaservlet);
			Element metaversion = doc.createElement("META");
			metaversion.setAttribute("name","version");
			metaversion.setAttribute("description","$Revision: 1.27 $");
			head.appendChild(metaversion);
			Element metaobj = doc.createElement("META");
			metaobj.setAttribute("name","creatorobject");
			metaobj.setAttribute("desciption","DocBuilder");
			head.appendChild(metaobj);
			Element body = doc.createElement("BODY");
			doc.getDocumentElement().appendChild(body);
			Element xmp = doc.createElement("XMP");
			body.appendChild(xmp);
			Element rs = doc.createElement(ROOT_ELEMENT);
			retval = (Element)xmp.appendChild(rs);
		}
		else if (docType.equals("XML")) {
			dt = dom.createDocumentType("XML",null,null);
			doc = dom.createDocument(null,ROOT_ELEMENT,dt);
			retval = doc.getDocumentElement();
		}
		setErrorCode(0);
		return retval;
	}

	/**
	 * This creates the SQL Schema element with the column data type elements.
	 * Colname is the element and the data type is inside.
	 * The element should look similar to the following.
	 * <col_name>TYPE</col_name>
	 * 
	 * @param elm This is the SCHEMA element to append child nodes to.
	 */
	private void addSchemaElement(Element elm) throws SQLException {
		setErrorCode(103);
		ServletLogging.log("Adding Schema",5);
		int colCount = rsmd.getColumnCount();
		String colName = null;
		String colValue = null;
		for (int col=1;col<=colCount;col++) {
			colName = rsmd.getColumnLabel(col).toLowerCase();
			colValue = rsmd.getColumnTypeName(col);
			elm.appendChild(createElement(colName,colValue,false));
		}
		setErrorCode(0);
		ServletLogging.log("Done Adding Schema",5);
	}

	private void addMetaSchemaElement(Element elm) throws SQLException {
		setErrorCode(103);
		ServletLogging.log("Adding Meta Schema",5);
		int colCount = rsmd.getColumnCount();
		String colName = null;
		String colValue = null;
		String columnName = null;
		String columnLabel = null;
		String catalogName = null;
		String schemaName = null;
		String tableName = null;
		for (int col=1;col<=colCount;col++) {
			colName = ("C")+col;
			columnName = rsmd.getColumnName(col);
			columnLabel = rsmd.getColumnLabel(col);
			catalogName = rsmd.getCatalogName(col);
			schemaName = rsmd.getSchemaName(col);
			tableName = rsmd.getTableName(col);
			colValue = columnName + ":" + 
				rsmd.getColumnTypeName(col) + ":" +
				rsmd.getColumnType(col) + ":" +
				rsmd.getColumnClassName(col) + ":" +
				rsmd.getColumnDisplaySize(col) + ":" +
				rsmd.getPrecision(col) + ":" +
				rsmd.getScale(col) + ":" +
				rsmd.isAutoIncrement(col) + ":" +
				rsmd.isCaseSensitive(col) + ":" +
				rsmd.isCurrency(col) + ":" +
				rsmd.isNullable(col) + ":" +
				rsmd.getColumnCount() + ":" +
				rsmd.isSearchable(col) + ":" +
				rsmd.isSigned(col) + ":" +
				columnLabel + ":" +
				catalogName + ":" +
				schemaName + ":" +
				tableName;
			elm.appendChild(createElement(colName,colValue,false));
		}
		setErrorCode(0);
		ServletLogging.log("Done Adding Meta Schema",5);
	}
	/**
	 * This creates the SQL Data element including all fields per row.
	 * The element should look similar to the following.
	 * <col1>DATA</col1>
	 * 
	 * With ODBC the columns are read as binary streams into a byte array.
	 * 
	 * @param elm This is the DATA element to append child nodes to.
	 */
	private void addArchiveElement(Element elm) throws SQLException {
		setErrorCode(104);
		int row_num = 1;
		String colName = null;
		String colValue = null;
		String colType = null;
		Element data = null;
		ServletLogging.log("Adding Archive",5);
		byte [] byteArray = null;
		while (rst.next()) {
			Element rowElm = doc.createElement(ROW_ELEMENT + String.valueOf(row_num));
			elm.appendChild(rowElm);
			for (int col=1;col<=rsmd.getColumnCount();col++) {
				colName = rsmd.getColumnLabel(col);
				colType = rsmd.getColumnTypeName(col);
				ServletLogging.log("Formatting" + colType + "|" + 0 + converttime,5);
				ServletLogging.log(colName + ":" + colValue,5);
				try {
				if(colType.equals("TIMESTAMP") || colType.equals("DATE")) {
					Timestamp obj = rst.getTimestamp(col);
					if (converttime) {
						obj.setTime(obj.getTime() + offset * 60 * 60 * 1000L);
					}
					data = createElement(colName,obj.toString(),true);
				}
				else {
						String str = null;
						if (PSTConnector.isODBC()) {
							byteArray = getBytes(rst.getBinaryStream(col));
							if (byteArray == null) {
								data = createElement(colName,"",true);
							}
							else {
								data = createElement(colName,byteArray,true);	
							}
						}
						else {
							if (rsmd.getColumnType(col) == Types.LONGVARCHAR){
								byteArray = rst.getBytes(col);
								str = new String(byteArray);
								if (str == null || str.equals("")) {
									data = createElement(colName,"",true);
								}
								else {
									data = createElement(colName,str.getBytes(charEnc),true);	
								}
							}
							else if (rsmd.getColumnType(col) == Types.DOUBLE){
								double x = rst.getDouble(col);
								str = String.valueOf(x);
								if (str == null || str.equals("")) {
									data = createElement(colName,"",true);
								}
								else {
									data = createElement(colName,str,true);	
								}
							}
							else{
								str = rst.getString(col);
								byteArray = str.getBytes(charEnc);									
								if (str == null){
									str = "";
								}
								data = createElement(colName,byteArray,true);
							}
						}
				}
				}catch(NullPointerException npe){
					ServletLogging.log("NULL:"+npe.getMessage(),0);
					data =createElement(colName,"",true);	
				}catch(Exception ex){
					ServletLogging.log("GENERAL:"+ex.getMessage(),0);
					throw new SQLException(ex.getMessage());					
				}
				rowElm.appendChild(data);
			}
			row_num++;
			ServletLogging.log("Done Adding Archive",5);
		}
		ServletLogging.log("Row Count",5);
		
		elm.appendChild(createElement(NUMROWS,String.valueOf(row_num-1),true));
		ServletLogging.log("Done Row Count",5);
		setErrorCode(0);
	}
	/**
	 * This method creates a Text node with a tag element name and
	 * a value inside. Then it returns the Element.
	 * 
	 * @param tag This is the element tag name.
	 * @param value This is the element data.
	 * @param encode Whether the value may be Base64 encoded.
	 * 
	 * @return Element This is the Element that is returned.
	 */
	private Element createElement(String tag, String value, boolean encode) {
		ServletLogging.log("Creating Element "+tag+" for "+value,5);
		setErrorCode(getErrorCode()+50);
		Element elm = null;
		elm = doc.createElement(tag);
		try{
			if (!enc.equals("False")&&(enc.equals("Base64"))){
				if(encode){
					Base64 b64 = new Base64();
					byte [] obj = b64.encode(value.getBytes());
					value = new String(obj);
				}
			}
			Text tx = doc.createTextNode(value);
			elm.appendChild(tx);
			setErrorCode(getErrorCode()-50);
		}catch(Exception e){
			ServletLogging.log(e.getMessage(),3);
		}
		return elm;
	}		
	private Element createElement(String tag, byte[] value, boolean encode) {
		ServletLogging.log("Creating Element "+tag+" for "+new String(value),5);
		setErrorCode(getErrorCode()+50);
		String out = null;
		Element elm = doc.createElement(tag);
		try{
			if(enc.equals("False")){
				out = new String(value, charEnc);
				
			}
			else if (enc.equals("Base64")){
				if(encode){
					Base64 b64 = new Base64();
					byte [] obj = b64.encode(value);
					out = new String(obj);
				}
			}
		}catch(Exception e){
			ServletLogging.log(e.getMessage(),3);
		}finally{
			Text tx = doc.createTextNode(out);
			elm.appendChild(tx);
			setErrorCode(getErrorCode()-50);
		}
		return elm;
	}
	/**
	 * This method returns the document to the user when
	 * they enter an OutputStream.
	 * 
	 * @param out This is the outputstream to place the XMLDocument on.
	 */	
	public void getXML(OutputStream out) throws TransformerException {
		setErrorCode(105);
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc.getDocumentElement()),new StreamResult(out));
		setErrorCode(0);
	}
	
	/**
	 * This method returns the document to the user when
	 * they enter a Writer.
	 * 
	 * @param out This is the Writer to place the XMLDocument on.
	 */	
	 synchronized public void getXML(Writer out) throws TransformerException {
		setErrorCode(105);
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc.getDocumentElement()),new StreamResult(out));
		setErrorCode(0);
	}

	/**
	 * This method reads an InputStream and returns a byte array.
	 * 
	 * @param is Inputstream to break apart.
	 * @return byte []	The data in an array.
	 */
	private byte [] getBytes(InputStream is) throws IOException{
		ArrayList al = new ArrayList();
		boolean isnotend = true;
		int x=0;
		try{
		while(isnotend){
			int b = is.read();
			if (b != -1){
				al.add(x,new Byte((byte)b));
				x++;
			}
			else{
				isnotend = false;
			}
		}
		}catch(NullPointerException e){}
		al.trimToSize();
		byte [] data = new byte [al.size()];
		for(int i=0;i<al.size();i++){
			data[i]= ((Byte)al.get(i)).byteValue();
		}
		return data;
	}
}
