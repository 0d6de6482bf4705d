/*
 * Builds a small XML error report: a DOM document whose root "Error" holds ErrorMessage,
 * ErrorNumber, Key, Date and SQLCall elements, which getXML serializes through a new identity
 * Transformer on each call. Both public constructors chain to the private one, which creates the
 * document and the factory, then set the fields and call addErrorData once, so the document is
 * complete before getXML can be called.
 */
package com.jalnotor.rt.ace.app;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class puts the error code, message, key, date and SQL call
 * in xml format and writes it to an outputstream or writer.
 */
public class ErrorMessenger {
	
	String msg = null;
	
	int code = 0;
	
	Document doc = null;
	
	String key = null;
	
	String sqlCalled= null;
	
	String date = null;
	
	TransformerFactory tf = null;
	
	public ErrorMessenger(ACEBase ab, String key, String sqlCalled, String date) {
		// The private constructor must run first so that doc and tf exist before addErrorData
		// appends to doc.
		this();
	
		// The code and message are copied here, so later setErrorCode or setErrorMsg calls on ab
		// do not change this report.
		code = ab.getErrorCode();		
		msg = ab.getErrorMsg();		
		this.key = key;
		this.sqlCalled = sqlCalled;
		this.date = date;
		addErrorData();
	}
	
	public ErrorMessenger(String msg, int code, String key, String sqlCalled, String date){
		this();
		this.code = code;
		this.msg = msg;
		this.key = key;
		this.sqlCalled = sqlCalled;
		this.date = date;
		addErrorData();
	}
	
	private ErrorMessenger(){
		DOMImplementationImpl dom = new DOMImplementationImpl();
		
		tf = TransformerFactory.newInstance();
		// The root element "Error" has no namespace and no doctype.
		doc = dom.createDocument(null,"Error",null);
		
	}
	/**
	 * Runs once per instance; a second call would append another set of the five elements. The
	 * order of the appendChild calls below sets the element order in the output.
	 */
	private void addErrorData() {
		Element root = doc.getDocumentElement();
		Element mesg 	= doc.createElement("ErrorMessage");
		Element errcode = doc.createElement("ErrorNumber");
		Element key		= doc.createElement("Key");
		Element date 	= doc.createElement("Date");
		Element sql 	= doc.createElement("SQLCall");

		mesg.appendChild(doc.createTextNode(this.msg));
		errcode.appendChild(doc.createTextNode(String.valueOf(code)));
		key.appendChild(doc.createTextNode(this.key));
		date.appendChild(doc.createTextNode(this.date));
		sql.appendChild(doc.createTextNode(this.sqlCalled));
		root.appendChild(mesg);
		root.appendChild(errcode);
		root.appendChild(key);
		root.appendChild(date);
		root.appendChild(sql);						
	}
	
	/**
	 * Only the document element is passed to the transformer, with the factory's default output
	 * settings.
	 */
	public void getXML(OutputStream out) throws TransformerException {
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc.getDocumentElement()),new StreamResult(out));
	}
	
	public void getXML(Writer out) throws TransformerException {
		Transformer trans = tf.newTransformer();
		trans.transform(new DOMSource(doc.getDocumentElement()),new StreamResult(out));
	}
		
	
}
