/*
 * Pairs a page's content string with its URL, both fixed at construction.
 */
package com.zalvovo.app.utils.web;

public class Status {
    String content;
    String url;

    public Status(String content, String url) {
        this.content = content;
        this.url = url;
    }
}
