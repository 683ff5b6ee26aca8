// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.xml.impl;

import com.garvanix.common.annotations.xml.XMLMapping;
import com.garvanix.common.xml.IEasyObjectXMLTransformer;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps bean properties (getter/setter pairs) to child elements. Strings, primitives and their
 * wrappers, enums and files are written as text; a List as an element holding one child per item,
 * tagged by the getter's XMLMapping; other beans recurse. Null values are left out.
 */
public class EasyObjectXMLTransformerImpl implements IEasyObjectXMLTransformer {
	private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();
	static {
		WRAPPERS.put(boolean.class, Boolean.class);
		WRAPPERS.put(byte.class, Byte.class);
		WRAPPERS.put(short.class, Short.class);
		WRAPPERS.put(int.class, Integer.class);
		WRAPPERS.put(long.class, Long.class);
		WRAPPERS.put(float.class, Float.class);
		WRAPPERS.put(double.class, Double.class);
		WRAPPERS.put(char.class, Character.class);
	}

	private boolean prettyPrint = false;

	public void export(Object obj, String rootTag, OutputStream out,
			String encoding, boolean xmlDeclaration) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().newDocument();
			doc.appendChild(toElement(doc, rootTag, obj));
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, encoding);
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					xmlDeclaration ? "no" : "yes");
			if (prettyPrint) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty(
						"{http://xml.apache.org/xslt}indent-amount", "2");
			}
			t.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("error when export " + rootTag, e);
		}
	}

	public <T> T parse(InputStream in, Class<T> type) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder().parse(in);
			return type.cast(fromElement(doc.getDocumentElement(), type));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("error when parse " + type.getName(), e);
		}
	}

	public <T> T parse(URL url, Class<T> type) throws IOException {
		InputStream in = url.openStream();
		try {
			return parse(in, type);
		} finally {
			in.close();
		}
	}

	private static boolean isText(Class<?> type) {
		return type.isPrimitive() || WRAPPERS.containsValue(type)
				|| type == String.class || type == File.class || type.isEnum();
	}

	private static Map<String, PropertyDescriptor> properties(Class<?> type)
			throws Exception {
		Map<String, PropertyDescriptor> rt = new LinkedHashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : Introspector.getBeanInfo(type,
				Object.class).getPropertyDescriptors()) {
			if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
				rt.put(pd.getName(), pd);
			}
		}
		return rt;
	}

	private Element toElement(Document doc, String tag, Object value)
			throws Exception {
		Element e = doc.createElement(tag);
		if (isText(value.getClass())) {
			e.setTextContent(value instanceof File ? ((File) value).getPath()
					: String.valueOf(value));
			return e;
		}
		for (PropertyDescriptor pd : properties(value.getClass()).values()) {
			Object v = pd.getReadMethod().invoke(value);
			if (v == null) {
				continue;
			}
			if (v instanceof List) {
				String childTag = pd.getReadMethod()
						.getAnnotation(XMLMapping.class).childTag();
				Element list = doc.createElement(pd.getName());
				for (Object item : (List<?>) v) {
					if (item != null) {
						list.appendChild(toElement(doc, childTag, item));
					}
				}
				e.appendChild(list);
			} else {
				e.appendChild(toElement(doc, pd.getName(), v));
			}
		}
		return e;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object fromElement(Element e, Class<?> type) throws Exception {
		if (isText(type)) {
			String s = e.getTextContent();
			if (type == String.class) {
				return s;
			} else if (type == File.class) {
				return new File(s);
			} else if (type.isEnum()) {
				return Enum.valueOf((Class<? extends Enum>) type, s);
			} else if (type == char.class || type == Character.class) {
				return s.charAt(0);
			}
			Class<?> wrapper = type.isPrimitive() ? WRAPPERS.get(type) : type;
			return wrapper.getMethod("valueOf", String.class).invoke(null, s);
		}
		Object bean = type.newInstance();
		Map<String, PropertyDescriptor> props = properties(type);
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			PropertyDescriptor pd = props.get(n.getNodeName());
			if (!(n instanceof Element) || pd == null) {
				continue;
			}
			Object v;
			if (List.class.isAssignableFrom(pd.getPropertyType())) {
				Class<?> itemType = (Class<?>) ((ParameterizedType) pd
						.getReadMethod().getGenericReturnType())
						.getActualTypeArguments()[0];
				List<Object> list = new ArrayList<Object>();
				for (Node i = n.getFirstChild(); i != null; i = i.getNextSibling()) {
					if (i instanceof Element) {
						list.add(fromElement((Element) i, itemType));
					}
				}
				v = list;
			} else {
				v = fromElement((Element) n, pd.getPropertyType());
			}
			pd.getWriteMethod().invoke(bean, v);
		}
		return bean;
	}
}
