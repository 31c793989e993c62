/*
 * Maps response strings "accepted" and "rejected" to enum constants.
 */
package id.obvotro.polres.bjn.tersenyum.videocall.models.response;

public enum TypeResponse {
    ACCEPTED("accepted"),
    REJECTED("rejected");

    private String id;

    TypeResponse(String id){
        this.id = id;
    }

    public static TypeResponse getType(String id){
        TypeResponse[] responses = values();
        for (TypeResponse type : responses){
            // A null id throws NullPointerException here, because equals is called on it.
            if (id.equals(type.getId())){
                return type;
            }
        }
        // Unmatched strings such as "pending" fall back to REJECTED rather than null.
        return  REJECTED;
    }

    public String getId(){
        return id;
    }
}
