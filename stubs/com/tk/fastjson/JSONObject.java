// Stand-in for the renamed fastjson bundled with the room SDK: the real fastjson's JSONObject
// (com.alibaba:fastjson) under the package the code imports.
package com.tk.fastjson;

public class JSONObject extends com.alibaba.fastjson.JSONObject {
}
