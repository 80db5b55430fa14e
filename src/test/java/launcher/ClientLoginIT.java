package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Job: the capture client's login and logout. A user of the users-and-groups file signs in on the login page
 * (LoginManager) and lands on the launch page (ClientPageBean); a wrong password is refused. A logout goes on
 * only to the allowed end_url (LogoutFilter).
 */
class ClientLoginIT {

    @Test
    void userSignsInAndLandsOnTheLaunchPageAndAWrongPasswordIsRefused() throws Exception {
        CaptureClient client = new CaptureClient();
        HttpResponse<String> signIn = client.login("captureuser", "welcome1");
        assertEquals(302, signIn.statusCode(), signIn.body());
        assertTrue(signIn.headers().firstValue("Location").get().endsWith("/capture/faces/dc-client.jspx"));
        String launchPage = client.get("/faces/dc-client.jspx").body();
        assertTrue(launchPage.contains("Signed in as captureuser"), launchPage);
        assertTrue(launchPage.contains("CAPTURE_SESSION_TIMEOUT"), launchPage);

        CaptureClient stranger = new CaptureClient();
        HttpResponse<String> refused = stranger.login("captureuser", "wrong");
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("Invalid user name or password."), refused.body());
        // not signed in: the launch page is kept behind the login page
        assertTrue(stranger.get("/faces/dc-client.jspx").body().contains("signIn"));
    }

    @Test
    void logoutGoesOnlyToTheAllowedEndUrl() throws Exception {
        CaptureClient client = CaptureClient.signedIn("captureuser");
        assertEquals(403, client.get("/adfAuthentication?logout=true").statusCode());
        assertEquals(404, client.get("/adfAuthentication?logout=true&end_url=http://example.com/dc-client").statusCode());
        assertEquals(404, client.get("/adfAuthentication?logout=true&end_url=/capture").statusCode());

        HttpResponse<String> out = client.get("/adfAuthentication?logout=true&end_url=/dc-client");
        assertEquals(302, out.statusCode());
        assertTrue(out.headers().firstValue("Location").get().endsWith("/dc-client"));
        assertTrue(client.get("/faces/dc-client.jspx").body().contains("signIn"));
    }
}
