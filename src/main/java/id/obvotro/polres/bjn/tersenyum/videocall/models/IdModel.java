/*
 * Wraps one string identifier in a serializable model whose Gson JSON form uses the key "id".
 */
package id.obvotro.polres.bjn.tersenyum.videocall.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdModel implements Serializable {

    /**
     * Gson writes this field under "id", so create("abc").toString() yields {"id":"abc"}.
     */
    @SerializedName("id")
    protected String identifier;

    public static IdModel create(String deviceToken) {
        IdModel idModel = new IdModel();
        idModel.setId(deviceToken);
        return idModel;
    }


    public String getId() {
        return identifier;
    }

    public void setId(String id) {
        this.identifier = id;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
