/*
 * Gson fills userStudyId from the answer's data object; only toString reads it.
 */
package shm2.com.shmetro2app.net.entity;

/**
 * The data of the close-update answer.
 */
public class ApkEntity {

    private String userStudyId;

    @Override
    public String toString() {
        return "ApkEntity{userStudyId=" + userStudyId + "}";
    }
}
