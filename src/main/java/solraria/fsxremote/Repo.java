/*
 * Constants that name repository entries, with no behaviour of their own.
 */
package solraria.fsxremote;

public enum Repo {
    LICENSE, WEB, WKEY, APPFOLDER, REQ, CONF, FAIL, SURVEY, WKEY2
}
