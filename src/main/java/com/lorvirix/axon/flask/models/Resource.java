/*
 * Holds a resource's id, title, content, web link, icon name and HTML flag, with getters and
 * setters; Serializable, so all of these fields travel with it.
 */
package com.lorvirix.axon.flask.models;

import java.io.Serializable;

public class Resource implements Serializable {

  public String iconName;
  public String id;
  public String title;
  public String content;
  public String webLink;
  public boolean isHTML;

  /**
   * Short form: content, webLink and iconName stay null and isHTML stays false until the setters
   * fill them.
   */
  public Resource(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * iconName is not a parameter here, so it stays null until setIconName is called.
   */
  public Resource(String id, String title, String content, String weblink, boolean isHTML) {
    this.id = id;
    this.title = title;
    this.content = content;
    this.webLink = weblink;
    this.isHTML = isHTML;
  }

  public String getContent() {
    return content;
  }

  public String getIconName() {
    return iconName;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getWebLink() {
    return webLink;
  }

  public boolean isHtml() { return isHTML; }

  public void setContent(String content) {
    this.content = content;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  public void setIsHTML(boolean isHTML) { this.isHTML = isHTML; }

  public void setWebLink(String webLink) { this.webLink = webLink; }
}
