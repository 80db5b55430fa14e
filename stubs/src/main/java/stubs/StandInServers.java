/*
 * The start of the stand-in servers that a user runs beside bin/start (part of the stand-ins, no
 * outside program of its own): the sign-in (Google and Microsoft OAuth), Exchange Web Services,
 * Microsoft Graph, the Gmail API and the Docs REST server of stubs.mail and oracle.docs.server, on
 * loopback. Settings are system properties:
 *   stubs.signin.port, stubs.exchange.port, stubs.graph.port, stubs.gmail.port, stubs.docs.port
 *     (18100 to 18104);
 *   stubs.client=id:secret  the OAuth application (client) the import jobs sign in as;
 *   stubs.users=address:password,...  the mail users, for the consent page and the password grant,
 *     and for Basic sign-in to Exchange;
 *   stubs.docs.user=user:password  the Docs account (docsuser:welcome1);
 *   stubs.mail=folder  messages to deliver: folder/exchange|graph|gmail/address/mail folder/*.eml,
 *     the mail folder's path in sub-folders (Inbox/Orders); for Gmail it names the label.
 * It prints the settings to give bin/start and the addresses to enter in the console, then runs
 * until stopped.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.docs.server.DocsServer;
import stubs.mail.ExchangeServer;
import stubs.mail.GmailServer;
import stubs.mail.GraphServer;
import stubs.mail.SignInServer;

public final class StandInServers {

    private StandInServers() { }

    public static void main(String[] args) throws Exception {
        SignInServer signIn = new SignInServer(Integer.getInteger("stubs.signin.port", 18100));
        ExchangeServer exchange = new ExchangeServer(Integer.getInteger("stubs.exchange.port", 18101), signIn);
        GraphServer graph = new GraphServer(Integer.getInteger("stubs.graph.port", 18102), signIn);
        GmailServer gmail = new GmailServer(Integer.getInteger("stubs.gmail.port", 18103), signIn);
        String[] docsUser = System.getProperty("stubs.docs.user", "docsuser:welcome1").split(":", 2);
        int docsPort = Integer.getInteger("stubs.docs.port", 18104);
        new DocsServer(docsPort, docsUser[0], docsUser[1]);
        String client = System.getProperty("stubs.client");
        if (client != null) {
            signIn.registerClient(client.split(":", 2)[0], client.split(":", 2)[1]);
        }
        for (String user : System.getProperty("stubs.users", "").split(",")) {
            if (!user.isBlank()) {
                String[] nameAndPassword = user.trim().split(":", 2);
                signIn.registerUser(nameAndPassword[0], nameAndPassword[1]);
                exchange.setPassword(nameAndPassword[0], nameAndPassword[1]);
            }
        }
        File mail = new File(System.getProperty("stubs.mail", "mail"));
        for (String service : List.of("exchange", "graph", "gmail")) {
            File[] accounts = new File(mail, service).listFiles(File::isDirectory);
            for (File account : accounts == null ? new File[0] : accounts) {
                for (Path eml : emlFiles(account.toPath())) {
                    String folder = account.toPath().relativize(eml.getParent()).toString().replace(File.separatorChar, '/');
                    byte[] rfc822 = Files.readAllBytes(eml);
                    if (service.equals("exchange")) {
                        exchange.deliver(account.getName(), folder, rfc822);
                    } else if (service.equals("graph")) {
                        graph.deliver(account.getName(), folder, rfc822);
                    } else {
                        gmail.deliver(account.getName(), rfc822, folder, "UNREAD");
                    }
                    System.out.println(service + ": " + account.getName() + " " + folder + " <- " + eml.getFileName());
                }
            }
        }
        System.out.println("Settings for bin/start:\n  -Dcapture.microsoft.login.url=" + signIn.getUrl()
                + " -Dcapture.google.accounts.url=" + signIn.getUrl() + " -Dcapture.graph.url=" + graph.getUrl()
                + " -Dcapture.gmail.url=" + gmail.getUrl());
        System.out.println("Exchange service URL (import job): " + exchange.getUrl());
        System.out.println("Docs server URL (commit profile): http://127.0.0.1:" + docsPort + ", user " + docsUser[0]
                + ", parent folder ID self (the home folder)");
        Thread.currentThread().join();
    }

    /** The .eml files under the account's folder, in name order. */
    private static List<Path> emlFiles(Path account) throws IOException {
        try (Stream<Path> files = Files.walk(account)) {
            return files.filter(f -> f.toString().endsWith(".eml") && !f.getParent().equals(account)).sorted().collect(Collectors.toList());
        }
    }
}
