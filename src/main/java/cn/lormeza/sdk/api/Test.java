/*
 * Substitutes a sample user id into an avatar URL template with a regex replace and prints it.
 */
package cn.lormeza.sdk.api;

public class Test {
    public static void main(String[] args) {
        String userGuid = "sample_user@notes.example";
        String url = "https://as.notes.example/wizas/a/users/avatar/{userGuid}";
        url = url.replaceAll("\\{userGuid\\}", userGuid);
        System.out.println(url);
    }
}
