package com.quaralia.frame.core.parse;

import com.google.gson.Gson;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 文本解析：JSON 转对象，XML 列表转对象列表
 */
public class JsonUtils {

	public static <T> T fromJson(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}

	/**
	 * 解析 XML 片段：每个顶层元素为一项，其子元素按标签名填入同名的 String 公共字段
	 */
	public static <T> ArrayList<T> parseList(String xml, Class<T> cls) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader("<list>" + xml + "</list>")))
					.getDocumentElement();
			NodeList items = root.getChildNodes();
			for (int i = 0; i < items.getLength(); i++) {
				if (items.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				T model = cls.newInstance();
				NodeList fields = items.item(i).getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					Node node = fields.item(j);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					try {
						Field field = cls.getField(node.getNodeName());
						if (field.getType() == String.class) {
							field.set(model, node.getTextContent());
						}
					} catch (NoSuchFieldException e) {
						// 模型中没有的节点不读取
					}
				}
				list.add(model);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("XML 列表解析失败", e);
		}
		return list;
	}
}
