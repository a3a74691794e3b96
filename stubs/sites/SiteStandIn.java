/*
 * A local stand-in for the six subtitle sites that the fetchers of core/data call (Addic7ed,
 * BetaSeries, Podnapisi, SubsWiki, Subscene, Tusubtitulo), for the tests and the start command.
 *
 * One server on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, answering by Host header the URL
 * shapes each fetcher sends with the pages, JSON, XML, archives and subtitle files its parsing
 * expects. Every answer is computed from library.txt beside this file (shows, subtitles, Addic7ed
 * accounts); a subtitle file is a tiny SRT naming show, episode, language, release and site.
 * The app's JVM reaches it through settings only: -Djdk.net.hosts.file=stubs/hosts, and
 * -Djavax.net.ssl.trustStore=<runDir>/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Run (JDK 17 source launcher, standard library only; runs until killed):
 *     java stubs/sites/SiteStandIn.java <runDir>
 * At start it makes, if missing, in <runDir>: sites.p12 (key store with a self-signed certificate
 * for www.addic7ed.com and www.podnapisi.net), sites.pem (that certificate) and truststore.jks.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteStandIn
{
    private static final String PASS = "changeit";
    /** Podnapisi results per page. */
    private static final int PAGE = 2;
    /** Subscene's words for seasons 1 to 20. */
    private static final List<String> ORDINALS = List.of("first", "second", "third", "fourth", "fifth", "sixth",
            "seventh", "eighth", "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth",
            "sixteenth", "seventeenth", "eighteenth", "nineteenth", "twentieth");

    /** A language of the library, with its id or label on each site. */
    enum Lang
    {
        en("English", List.of("1"), "VO", 2, 13, "English"),
        fr("French", List.of("8"), "VF", 8, 18, "Français"),
        es("Spanish", List.of("4", "5", "6"), null, 28, 38, "Español (España)");

        final String name;
        final List<String> addic7ed;
        final String betaSeries;
        final int podnapisi, subscene;
        final String wiki;

        Lang(String name, List<String> addic7ed, String betaSeries, int podnapisi, int subscene, String wiki)
        {
            this.name = name;
            this.addic7ed = addic7ed;
            this.betaSeries = betaSeries;
            this.podnapisi = podnapisi;
            this.subscene = subscene;
            this.wiki = wiki;
        }
    }

    record Show(int id, String prefix, String name, boolean movie) {}

    record Sub(int id, Show show, int season, int episode, Lang lang, boolean hi, List<String> versions)
    {
        String release(int i)
        {
            return show.prefix() + (show.movie() ? "" : String.format(".S%02dE%02d", season, episode)) + "." + versions.get(i);
        }

        List<String> releases()
        {
            return versions.stream().map(v -> release(versions.indexOf(v))).toList();
        }

        String version()
        {
            return versions.get(0);
        }

        boolean hd()
        {
            return version().toLowerCase().matches(".*(720p|1080p).*");
        }

        String fileName()
        {
            return release(0) + "." + lang + (hi ? ".hi" : "") + ".srt";
        }

        String title()
        {
            return show.name() + (show.movie() ? "" : " " + season + "x" + String.format("%02d", episode));
        }
    }

    /** An Addic7ed session: who is logged in, and how many files it has downloaded. */
    static class Session
    {
        String user;
        int downloads;
    }

    record Reply(int code, String type, byte[] body, String attachment) {}

    static class Req
    {
        String method, host, path;
        Map<String, String> q = new HashMap<>(), cookies = new HashMap<>(), out = new LinkedHashMap<>();
    }

    static final List<Show> shows = new ArrayList<>();
    static final List<Sub> subs = new ArrayList<>();
    /** user -> {password, downloads allowed per session}; "-" is the allowance without login. */
    static final Map<String, String[]> accounts = new HashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java stubs/sites/SiteStandIn.java <runDir>");
            System.exit(2);
        }
        Path source = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/sites/SiteStandIn.java"));
        load(source.toAbsolutePath().resolveSibling("library.txt"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(Path.of(args[0]))));
        for (HttpServer server : List.of(http, https))
        {
            server.createContext("/", SiteStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Site stand-in on 127.0.0.1:80 and :443: " + shows.size() + " shows/movies, " + subs.size() + " subtitles");
    }

    static void load(Path file) throws IOException
    {
        for (String line : Files.readAllLines(file, UTF_8))
        {
            String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
            switch (t[0])
            {
                case "account" -> accounts.put(t[1], new String[] {t[2], t[3]});
                case "show", "movie" -> shows.add(new Show(Integer.parseInt(t[1]), t[2],
                        String.join(" ", Arrays.copyOfRange(t, 3, t.length)), t[0].equals("movie")));
                case "sub" -> subs.add(new Sub(subs.size() + 1, show(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                        Lang.valueOf(t[4]), t[5].equals("1"), List.of(t[6].split(","))));
                default -> { }
            }
        }
    }

    /** Makes the key store and the trust store if missing, and returns the server's TLS context. */
    static SSLContext tls(Path run) throws Exception
    {
        Path keys = run.resolve("sites.p12"), pem = run.resolve("sites.pem"), trust = run.resolve("truststore.jks");
        if (!Files.exists(keys) || !Files.exists(trust))
        {
            Files.createDirectories(run);
            Files.deleteIfExists(keys);
            Files.deleteIfExists(trust);
            keytool("-genkeypair", "-alias", "sites", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.addic7ed.com, O=MightySubs site stand-in",
                    "-ext", "SAN=dns:www.addic7ed.com,dns:www.podnapisi.net",
                    "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "sites", "-keystore", keys.toString(), "-storepass", PASS, "-file", pem.toString());
            keytool("-importcert", "-noprompt", "-alias", "sites", "-file", pem.toString(),
                    "-keystore", trust.toString(), "-storetype", "JKS", "-storepass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys))
        {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
            throw new IOException("keytool failed: " + cmd);
    }

    static void handle(HttpExchange x) throws IOException
    {
        Req r = new Req();
        r.method = x.getRequestMethod();
        r.host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "").toLowerCase();
        r.path = x.getRequestURI().getPath();
        parse(x.getRequestURI().getRawQuery(), r.q);
        if (r.method.equals("POST"))
            parse(new String(x.getRequestBody().readAllBytes(), UTF_8), r.q);
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";"))
                if (c.contains("="))
                    r.cookies.put(c.split("=", 2)[0].trim(), c.split("=", 2)[1].trim());

        Reply p;
        try
        {
            p = switch (r.host)
            {
                case "www.addic7ed.com" -> addic7ed(r);
                case "api.betaseries.com" -> betaSeries(r);
                case "www.podnapisi.net" -> podnapisi(r);
                case "www.subswiki.com" -> subsWiki(r);
                case "subscene.com" -> subscene(r);
                case "www.tusubtitulo.com" -> tusubtitulo(r);
                default -> null;
            };
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            p = new Reply(500, "text/plain", e.toString().getBytes(UTF_8), null);
        }
        if (p == null)
            p = new Reply(404, "text/html; charset=UTF-8", "<html><body><h1>Page Not Found</h1></body></html>".getBytes(UTF_8), null);
        System.out.println(r.method + " " + r.host + x.getRequestURI() + " -> " + p.code() + (p.attachment() != null ? " " + p.attachment() : ""));

        Headers h = x.getResponseHeaders();
        h.set("Content-Type", p.type());
        if (p.attachment() != null)
            h.set("Content-Disposition", "attachment; filename=\"" + p.attachment() + "\"");
        r.out.forEach(h::add);
        boolean head = r.method.equals("HEAD");
        x.sendResponseHeaders(p.code(), head || p.body().length == 0 ? -1 : p.body().length);
        if (!head)
            x.getResponseBody().write(p.body());
        x.close();
    }

    static void parse(String query, Map<String, String> into)
    {
        if (query != null)
            for (String pair : query.split("&"))
                if (!pair.isEmpty())
                    into.put(URLDecoder.decode(pair.split("=", 2)[0], UTF_8), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], UTF_8) : "");
    }

    // ---- Addic7ed: show list (login state), login form, season page of a show, downloads ----

    static Reply addic7ed(Req r)
    {
        Session s = sessions.get(r.cookies.getOrDefault("PHPSESSID", ""));
        if (s == null)
        {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, s = new Session());
            r.out.put("Set-Cookie", "PHPSESSID=" + id + "; path=/");
        }
        String[] p = r.path.split("/");
        String login = s.user == null ? "<a href=\"/login.php\">Log in</a>" : "<a href=\"/logout.php\">Log out (" + s.user + ")</a>";
        switch (r.path)
        {
            case "/ajax_getShows.php":
                return html(login + "\n<select name=\"qsShow\"><option value=\"0\">Select a show</option>\n"
                        + shows.stream().filter(sh -> !sh.movie()).map(sh -> "<option value=\"" + sh.id() + "\">" + sh.name() + "</option>\n")
                        .collect(Collectors.joining()) + "</select>");
            case "/dologin.php":
                String user = r.q.getOrDefault("username", "");
                String[] account = user.equals("-") ? null : accounts.get(user);
                if (account == null)
                    return html("User <b>" + user + "</b> doesn't exist");
                if (!account[0].equals(r.q.get("password")))
                    return html("Wrong password");
                s.user = user;
                return html("<a href=\"/logout.php\">Log out (" + user + ")</a> Welcome back, " + user);
            case "/logout.php":
                s.user = null;
                return html("<a href=\"/login.php\">Log in</a> Logged out");
            default:
        }
        if (p.length == 3 && p[1].equals("show"))
        {
            Show sh = show(p[2]);
            if (sh == null || sh.movie())
                return null;
            int season = num(r.q.get("season")), hi = num(r.q.get("hi"));
            boolean hd = "1".equals(r.q.get("hd"));
            List<String> langs = List.of(r.q.getOrDefault("langs", "").split("\\|"));
            StringBuilder b = new StringBuilder(login + "\n<h1>" + sh.name() + ", season " + season + "</h1>\n");
            for (String l : langs)
                if (!l.isEmpty())
                    b.append("<input checked=\"checked\" id=\"lang").append(l).append("\" type=\"checkbox\"/>\n");
            b.append("<table>\n");
            for (Sub u : subs(sh, season, -1))
                if (u.lang().addic7ed.stream().anyMatch(langs::contains) && (!hd || u.hd()) && (hi == 0 || (hi == 1) == u.hi()))
                    b.append("""
                            <tr class="epeven completed"><td>%d</td><td>%d</td><td><a href="/serie/%s/%d/%d/episode">Episode %d</a></td><td class="c">%s</td><td class="c">%s</td><td class="c">Completed</td><td class="c">%s</td><td class="c">%s</td><td class="c"><a href="/original/%d/0">Download</a></td></tr>
                            """.formatted(u.season(), u.episode(), sh.prefix(), u.season(), u.episode(), u.episode(), u.version(),
                            u.lang().name, u.hi() ? "HI" : "", u.hd() ? "HD" : "", u.id()));
            return html(b + "</table>");
        }
        if (p.length == 4 && p[1].equals("original") && sub(p[2]) != null)
        {
            String[] account = accounts.get(s.user == null ? "-" : s.user);
            // The count is kept per PHPSESSID session, so a request without the cookie starts a
            // new session at zero, while the site's own limit is per day, as its message says.
            if (++s.downloads > Integer.parseInt(account[1]))
                return html("Daily Download count exceeded: " + account[1] + " downloads for this session");
            return file(sub(p[2]).fileName(), srt(sub(p[2]), 0, "Addic7ed"));
        }
        return null;
    }

    // ---- BetaSeries: JSON API (show search, subtitles of an episode), subtitle files and zips ----

    static Reply betaSeries(Req r)
    {
        // No API key is looked at here, while the BetaSeries API refuses requests that come
        // without a valid key.
        if (r.path.equals("/shows/search.json"))
        {
            String title = norm(r.q.getOrDefault("title", ""));
            List<Show> found = shows.stream().filter(sh -> !sh.movie() && !title.isEmpty() && norm(sh.name()).contains(title)).toList();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < found.size(); i++)
                b.append(i == 0 ? "" : ",").append("\"%d\":{\"id\":%d,\"title\":%s,\"url\":%s}".formatted(i,
                        found.get(i).id(), quote(found.get(i).name()), quote(norm(found.get(i).name()))));
            return json("{\"root\":{\"shows\":{" + b + "},\"errors\":{}}}");
        }
        Matcher m = Pattern.compile("/subtitles/show/(.+)\\.json").matcher(r.path);
        if (m.matches())
        {
            Show sh = shows.stream().filter(s -> !s.movie() && norm(s.name()).equalsIgnoreCase(m.group(1))).findFirst().orElse(null);
            if (sh == null)
                return json(betaSeriesError(4001, "Show not found"));
            List<Sub> found = subs(sh, num(r.q.get("season")), r.q.containsKey("episode") ? num(r.q.get("episode")) : -1).stream()
                    .filter(u -> u.lang().betaSeries != null && u.lang().betaSeries.equals(r.q.get("language"))).toList();
            if (found.isEmpty())
                return json(betaSeriesError(3004, "No subtitle found"));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < found.size(); i++)
            {
                Sub u = found.get(i);
                // A release with subtitles in both VO and VF comes as one zip holding both.
                Sub other = subs.stream().filter(v -> v.show() == u.show() && v.season() == u.season() && v.episode() == u.episode()
                        && v.hi() == u.hi() && v.version().equals(u.version()) && v.lang() != u.lang() && v.lang().betaSeries != null)
                        .findFirst().orElse(null);
                List<Sub> pack = other == null ? List.of(u) : u.lang() == Lang.en ? List.of(u, other) : List.of(other, u);
                String ids = pack.stream().map(v -> String.valueOf(v.id())).collect(Collectors.joining("-"));
                b.append(i == 0 ? "" : ",").append("\"%d\":{\"title\":%s,\"season\":%d,\"episode\":%d,\"language\":%s,\"file\":%s,\"url\":%s"
                        .formatted(i, quote(sh.name()), u.season(), u.episode(),
                                quote(u.lang().betaSeries), quote(other == null ? u.fileName() : u.release(0) + ".zip"),
                                quote("http://api.betaseries.com/subtitles/dl/" + ids + (other == null ? ".srt" : ".zip"))));
                if (other != null)
                    b.append(",\"content\":{\"0\":%s,\"1\":%s}".formatted(quote(pack.get(0).fileName()), quote(pack.get(1).fileName())));
                b.append("}");
            }
            return json("{\"root\":{\"subtitles\":{" + b + "},\"errors\":{}}}");
        }
        Matcher dl = Pattern.compile("/subtitles/dl/([0-9-]+)\\.(srt|zip)").matcher(r.path);
        if (dl.matches())
        {
            List<Sub> pack = Arrays.stream(dl.group(1).split("-")).map(SiteStandIn::sub).toList();
            if (pack.contains(null))
                return null;
            if (dl.group(2).equals("srt"))
                return file(pack.get(0).fileName(), srt(pack.get(0), 0, "BetaSeries"));
            Map<String, byte[]> entries = new LinkedHashMap<>();
            pack.forEach(u -> entries.put(u.fileName(), srt(u, 0, "BetaSeries")));
            return file(pack.get(0).release(0) + ".zip", zip(entries));
        }
        return null;
    }

    static String betaSeriesError(int code, String content)
    {
        return "{\"root\":{\"errors\":{\"error\":{\"code\":" + code + ",\"content\":" + quote(content) + "}}}}";
    }

    // ---- Podnapisi: XML search by title (titles without their "(...)" part), paged; zips ----

    static Reply podnapisi(Req r)
    {
        if (r.path.equals("/ppodnapisi/search"))
        {
            String title = norm(r.q.getOrDefault("sK", ""));
            int page = Math.max(1, num(r.q.get("page")));
            boolean hd = "1".equals(r.q.get("sOH")), hi = "1".equals(r.q.get("sOI"));
            List<Sub> found = subs.stream().filter(u -> !u.show().movie() && norm(u.show().name().replaceAll("\\(.*?\\)", "")).equals(title)
                    && u.lang().podnapisi == num(r.q.get("sJ")) && u.season() == num(r.q.get("sTS")) && u.episode() == num(r.q.get("sTE"))
                    && (!hd || u.hd()) && (!hi || u.hi())).toList();
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n<pagination><current>%d</current><count>%d</count><results>%d</results></pagination>\n"
                    .formatted(page, (found.size() + PAGE - 1) / PAGE, found.size()));
            for (Sub u : found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE)))
                b.append("<subtitle><pid>%d</pid><title>%s</title><release>%s</release><tvSeason>%d</tvSeason><tvEpisode>%d</tvEpisode><language>%s</language><flags>%s</flags></subtitle>\n"
                        .formatted(u.id(), u.show().name(), String.join(" ", u.releases()), u.season(), u.episode(), u.lang(), u.hi() ? "h" : ""));
            return new Reply(200, "text/xml; charset=UTF-8", (b + "</results>\n").getBytes(UTF_8), null);
        }
        Matcher m = Pattern.compile("/subtitles/([0-9]+)/download").matcher(r.path);
        return m.matches() && sub(m.group(1)) != null ? releaseZip(sub(m.group(1)), "Podnapisi") : null;
    }

    // ---- SubsWiki: episode page by name ("_" for spaces); "mysql_result" for an unknown show ----

    static Reply subsWiki(Req r)
    {
        Matcher m = Pattern.compile("/serie/([^/]+)/([0-9]+)/([0-9]+)/?").matcher(r.path);
        if (m.matches())
        {
            Show sh = shows.stream().filter(s -> !s.movie() && s.name().equalsIgnoreCase(m.group(1).replace('_', ' '))).findFirst().orElse(null);
            if (sh == null)
                return html("<b>Warning</b>: mysql_result(): Unable to jump to row 0 on MySQL result index 4 in <b>serie.php</b> on line 12");
            StringBuilder b = new StringBuilder("<h1>%s %dx%02d</h1>\n".formatted(sh.name(), num(m.group(2)), num(m.group(3))));
            versions(subs(sh, num(m.group(2)), num(m.group(3)))).forEach((version, list) -> {
                b.append("""
                        <table>
                        <tr><td colspan="3" class="NewsTitle">Versi&oacute;n <b>%s 0.00 megabytes</b></td></tr>
                        <tr><td class="newsDate" colspan="3">%s</td></tr>
                        """.formatted(version, list.stream().flatMap(u -> u.versions().stream().skip(1)).distinct()
                        .map(v -> "Works with " + v).collect(Collectors.joining(", "))));
                for (Sub u : list)
                    b.append("<tr><td width=\"21%%\" class=\"language\">%s%s</td><td>Completado</td><td><a href=\"/original/%d/0\">descargar</a></td></tr>\n"
                            .formatted(u.lang().wiki, u.hi() ? " (HI)" : "", u.id()));
                b.append("<tr><td>&nbsp;</td></tr>\n</table>\n");
            });
            return html(b.toString());
        }
        return original(r, "SubsWiki");
    }

    // ---- Subscene: season pages by slug, search by file name, LanguageFilter cookie, zips ----

    static Reply subscene(Req r)
    {
        List<Lang> langs = Arrays.stream(Lang.values()).filter(l -> !r.cookies.containsKey("LanguageFilter")
                || List.of(r.cookies.get("LanguageFilter").split(",")).contains(String.valueOf(l.subscene))).toList();
        if (r.path.equals("/subtitles/title"))
        {
            String name = norm(r.q.getOrDefault("q", ""));
            return subsceneList("Search: " + r.q.get("q"), subs.stream().filter(u -> name.startsWith(norm(u.show().name())) && langs.contains(u.lang())).toList());
        }
        Matcher m = Pattern.compile("/subtitles/(.+)-([a-z]+)-season").matcher(r.path);
        if (m.matches())
        {
            int season = ORDINALS.indexOf(m.group(2)) + 1;
            Show sh = shows.stream().filter(s -> !s.movie() && slug(s.name()).equalsIgnoreCase(m.group(1))).findFirst().orElse(null);
            return sh == null || season == 0 ? null
                    : subsceneList(sh.name() + " - " + m.group(2) + " season", subs(sh, season, -1).stream().filter(u -> langs.contains(u.lang())).toList());
        }
        Matcher page = Pattern.compile("/subtitles/[^/]+/[a-z]+/([0-9]+)").matcher(r.path);
        if (page.matches() && sub(page.group(1)) != null)
            return html("""
                    <h1>%s</h1>
                    <div class="download">
                    <a href="/subtitle/download?id=%d" rel="nofollow" id="downloadButton">Download %s Subtitle</a>
                    </div>""".formatted(sub(page.group(1)).release(0), sub(page.group(1)).id(), sub(page.group(1)).lang().name));
        if (r.path.equals("/subtitle/download") && sub(r.q.get("id")) != null)
            return releaseZip(sub(r.q.get("id")), "Subscene");
        return null;
    }

    static Reply subsceneList(String title, List<Sub> found)
    {
        StringBuilder b = new StringBuilder("<h1>" + title + "</h1>\n<table>\n");
        for (Sub u : found)
            for (String release : u.releases())
                b.append("""
                        <tr>
                        <td class="a1"><a href="/subtitles/%s/%s/%d"><span class="l r neutral-icon">%s</span><span>%s</span></a></td>
                        <td class="a41">%s</td>
                        </tr>
                        """.formatted(slug(u.show().name()) + (u.show().movie() ? "" : "-" + ORDINALS.get(u.season() - 1) + "-season"),
                        u.lang().name.toLowerCase(), u.id(), u.lang().name, release, u.hi() ? "HI" : ""));
        return html(b + "</table>");
    }

    // ---- Tusubtitulo: show list, season listing (episodes, versions, languages), downloads ----

    static Reply tusubtitulo(Req r)
    {
        if (r.path.equals("/series.php"))
            return html("<table>\n" + shows.stream().filter(s -> !s.movie())
                    .map(s -> "<tr><td class=\"line0\"><a href=\"/show/" + s.id() + "\">" + s.name() + "</a></td></tr>\n")
                    .collect(Collectors.joining()) + "</table>");
        if (r.path.equals("/ajax_loadShow.php"))
        {
            Show sh = show(r.q.get("show"));
            if (sh == null || sh.movie())
                return html("");
            int season = num(r.q.get("season"));
            Map<Integer, List<Sub>> episodes = new TreeMap<>(subs(sh, season, -1).stream().collect(Collectors.groupingBy(Sub::episode)));
            StringBuilder b = new StringBuilder();
            episodes.forEach((episode, list) -> {
                b.append("""
                        <table class="tabla">
                        <tr><td colspan="5" class="NewsTitle"><a href="http://www.tusubtitulo.com/serie/%s/%d/%d/%d/">%s</a></td></tr>
                        """.formatted(slug(sh.name()), season, episode, sh.id(), list.get(0).title()));
                versions(list).forEach((version, same) -> {
                    b.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td width=\"60%%\" colspan=\"3\" class=\"newsClaro\">Versi&oacute;n %s, 0.00 megabytes</td></tr>\n"
                            .formatted(version));
                    for (Sub u : same)
                        b.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td class=\"language\">%s%s</td><td>Completado</td><td><a href=\"http://www.tusubtitulo.com/original/%d/0\">Descargar</a></td></tr>\n"
                                .formatted(u.lang().wiki, u.hi() ? " (HI)" : "", u.id()));
                });
                b.append("<tr><td colspan=\"5\">&nbsp;</td></tr>\n</table>\n");
            });
            return html(b.toString());
        }
        return original(r, "Tusubtitulo");
    }

    // ---- shared ----

    /** /original/<id>/0: one subtitle file, as SubsWiki and Tusubtitulo serve them. */
    static Reply original(Req r, String site)
    {
        Matcher m = Pattern.compile("/original/([0-9]+)/0").matcher(r.path);
        return m.matches() && sub(m.group(1)) != null ? file(sub(m.group(1)).fileName(), srt(sub(m.group(1)), 0, site)) : null;
    }

    /** A zip holding one "<release>.srt" per release name of the subtitle. */
    static Reply releaseZip(Sub u, String site)
    {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < u.versions().size(); i++)
            entries.put(u.release(i) + ".srt", srt(u, i, site));
        return file(u.release(0) + ".zip", zip(entries));
    }

    /** The subtitles of an episode (episode -1: of the whole season), grouped by version in library order. */
    static Map<String, List<Sub>> versions(List<Sub> list)
    {
        return list.stream().collect(Collectors.groupingBy(Sub::version, LinkedHashMap::new, Collectors.toList()));
    }

    static List<Sub> subs(Show sh, int season, int episode)
    {
        return subs.stream().filter(u -> u.show() == sh && u.season() == season && (episode < 0 || u.episode() == episode)).toList();
    }

    static Show show(String id)
    {
        return shows.stream().filter(s -> String.valueOf(s.id()).equals(id)).findFirst().orElse(null);
    }

    static Sub sub(String id)
    {
        return subs.stream().filter(u -> String.valueOf(u.id()).equals(id)).findFirst().orElse(null);
    }

    static byte[] srt(Sub u, int release, String site)
    {
        return """
                1
                00:00:01,000 --> 00:00:04,000
                %s - %s%s

                2
                00:00:05,000 --> 00:00:08,000
                %s, from %s

                """.formatted(u.title(), u.lang().name, u.hi() ? " (hearing impaired)" : "", u.release(release), site).getBytes(UTF_8);
    }

    static byte[] zip(Map<String, byte[]> entries)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static Reply html(String body)
    {
        return new Reply(200, "text/html; charset=UTF-8", ("<html><body>\n" + body + "\n</body></html>\n").getBytes(UTF_8), null);
    }

    static Reply json(String body)
    {
        return new Reply(200, "application/json; charset=UTF-8", body.getBytes(UTF_8), null);
    }

    static Reply file(String name, byte[] data)
    {
        return new Reply(200, name.endsWith(".zip") ? "application/zip" : "text/plain; charset=UTF-8", data, name);
    }

    /** Lower case letters and digits only: "The Office (US)" gives "theofficeus". */
    static String norm(String s)
    {
        return s.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    /** "The Office (US)" gives "the-office-us". */
    static String slug(String s)
    {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static int num(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }
}
