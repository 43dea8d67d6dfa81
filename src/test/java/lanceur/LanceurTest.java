/*
 * Tests the jar-replacing launcher end to end by running it in a child JVM inside a temporary copy
 * of the install tree. Each test builds the tree with fichier and executable, then starts the
 * launcher through lanceDepuisConfig or lanceMac, which both go through lance. It waits for the
 * launcher to exit with attendFin and checks which jar content remains. Because the relaunched
 * program keeps running after the launcher exits, results written by it are polled with
 * attendTexte.
 */
package lanceur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Lance Lanceur comme le fait Freedoc : main dans un java fils, démarré dans le répertoire
 * config d'une arborescence Freedoc, sous l'affichage donné par la commande de test du README.
 * Le stand-in stubs/Freedoc.exe tient lieu de l'exécutable relancé.
 */
public class LanceurTest {

    /**
     * A fresh root is created for each test and deleted afterwards, so trees never leak between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The macOS working directory is this path under the temporary root, mirroring the
     * Windows-style config folder.
     */
    static final String MAC_CONFIG = "Freedoc.app/Contents/Resources/config";

    /** java fils : propriétés système, lanceur.Lanceur puis ses arguments */
    private Process lance(File repertoire, String... jvmEtArgs) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(jvmEtArgs));
        // inheritIO sends the child's output to the test console; the working directory matters
        // because relative jar names in the arguments resolve against it.
        return new ProcessBuilder(cmd).directory(repertoire).inheritIO().start();
    }

    private int attendFin(Process p) throws Exception {
        // exitValue is only valid once the process has ended, so a 60-second timeout fails the
        // test instead of blocking forever.
        assertTrue("Lanceur ne s'est pas terminé", p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    /** attend que le fichier contienne le texte (le logiciel relancé tourne après la fin de Lanceur) */
    private void attendTexte(File f, String texte) throws Exception {
        // Polls up to 200 times at 100 ms, so roughly 20 seconds, because the file is written by a
        // process started after the launcher returned.
        for (int i = 0; i < 200 && !(f.exists() && lit(f).contains(texte)); i++) {
            Thread.sleep(100);
        }
        assertTrue(f + " ne contient pas : " + texte, f.exists() && lit(f).contains(texte));
    }

    private String lit(File f) throws Exception {
        // trim discards trailing newlines the relaunched program may write, so contains and equals
        // compare bare text.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    private void fichier(String chemin, String contenu) throws Exception {
        File f = new File(tmp.getRoot(), chemin);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), contenu.getBytes(StandardCharsets.UTF_8));
    }

    /** copie le stand-in de Freedoc sous le nom de l'exécutable relancé */
    private void executable(String chemin) throws Exception {
        File f = new File(tmp.getRoot(), chemin);
        f.getParentFile().mkdirs();
        // The source path is relative to the test JVM's working directory; Files.copy fails if the
        // target exists, so each path is copied once per test.
        Files.copy(new File("stubs/Freedoc.exe").toPath(), f.toPath());
        // The execute bit is set explicitly so the launcher can start the copy.
        f.setExecutable(true);
    }

    /** arborescence type Windows : Freedoc/centerdoc.jar, Freedoc/config/, Freedoc/Freedoc.exe */
    private Process lanceDepuisConfig(String executable, boolean nouvelleVersion) throws Exception {
        // The default new-jar name is relative, so in the child it resolves to
        // config/centerdoc.jar.
        return lanceDepuisConfig(executable, nouvelleVersion, "centerdoc.jar");
    }

    /** idem, avec le jar de la nouvelle version donné en argument */
    private Process lanceDepuisConfig(String executable, boolean nouvelleVersion, String nouveauJar) throws Exception {
        fichier("Freedoc/centerdoc.jar", "ancienne");
        if (nouvelleVersion) {
            fichier("Freedoc/config/centerdoc.jar", "nouvelle");
        }
        // Needed when no new version is written, since the config folder is the child's working
        // directory and must exist.
        new File(tmp.getRoot(), "Freedoc/config").mkdirs();
        executable("Freedoc/Freedoc.exe");
        // Arguments: executable path without extension, new jar, current jar name, then a and b,
        // which the tests expect relaunched after /C, as in Freedoc.exe /C a b.
        return lance(new File(tmp.getRoot(), "Freedoc/config"), "lanceur.Lanceur",
                tmp.getRoot() + "/Freedoc/" + executable, nouveauJar, "centerdoc.jar", "a", "b");
    }

    @Test
    public void remplaceLeJarCourantPuisRelanceFreedoc() throws Exception {
        assertEquals(0, attendFin(lanceDepuisConfig("Freedoc", true)));
        File freedoc = new File(tmp.getRoot(), "Freedoc");
        assertEquals("nouvelle", lit(new File(freedoc, "centerdoc.jar")));
        // The new jar must be moved, not copied, and no old.jar may be left behind.
        assertFalse(new File(freedoc, "config/centerdoc.jar").exists());
        assertFalse(new File(freedoc, "old.jar").exists());
        attendTexte(new File(freedoc, "relance.txt"), freedoc + "/Freedoc.exe /C a b");
        assertTrue(new File(freedoc, "config/lanceur.log").exists());
    }

    @Test
    public void sansNouvelleVersionGardeLeJarCourantEtRelance() throws Exception {
        assertEquals(0, attendFin(lanceDepuisConfig("Freedoc", false)));
        assertEquals("ancienne", lit(new File(tmp.getRoot(), "Freedoc/centerdoc.jar")));
        attendTexte(new File(tmp.getRoot(), "Freedoc/relance.txt"), "/C a b");
    }

    @Test
    public void echecDuRenommageDeLaNouvelleVersionGardeLeJarCourant() throws Exception {
        // nouvelle version sur un autre volume : le renommage au nom du jar courant échoue
        TemporaryFolder autreVolume = new TemporaryFolder(new File("/dev/shm"));
        autreVolume.create();
        try {
            // If both folders share a file store the rename would succeed, so the test is skipped
            // rather than giving a false result.
            Assume.assumeFalse(Files.getFileStore(autreVolume.getRoot().toPath())
                    .equals(Files.getFileStore(tmp.getRoot().toPath())));
            File nouvelle = autreVolume.newFile("centerdoc.jar");
            Files.write(nouvelle.toPath(), "nouvelle".getBytes(StandardCharsets.UTF_8));
            // The new jar is given as an absolute path on the other volume; the launcher must
            // report exit status 255 yet still relaunch.
            assertEquals(255, attendFin(lanceDepuisConfig("Freedoc", false, nouvelle.getPath())));
            assertEquals("ancienne", lit(new File(tmp.getRoot(), "Freedoc/centerdoc.jar")));
            assertFalse(new File(tmp.getRoot(), "Freedoc/old.jar").exists());
            attendTexte(new File(tmp.getRoot(), "Freedoc/relance.txt"), "/C a b");
        } finally {
            // Removed in finally because this folder is outside the rule-managed root.
            autreVolume.delete();
        }
    }

    @Test
    public void freedocAbsentEstSignaleDansLeLog() throws Exception {
        // Only the executable is missing, so the launcher logs the failure with .exe appended to
        // the given name, then blocks.
        Process p = lanceDepuisConfig("Absent", true);
        try {
            // la boîte d'erreur attend ensuite un clic
            attendTexte(new File(tmp.getRoot(), "Freedoc/config/lanceur.log"), "Logiciel Absent.exe non trouvé !");
        } finally {
            // The launcher never exits by itself here; it is killed and reaped before the
            // temporary tree is deleted.
            p.destroyForcibly().waitFor();
        }
    }

    /** branches mac : os.name de macOS, polices du stand-in, démarré dans .app/Contents/Resources/config */
    private Process lanceMac(String... jvmEtArgs) throws Exception {
        // Overriding os.name makes the child take its macOS branches on any host.
        List<String> cmd = new ArrayList<>(Arrays.asList("-Dos.name=Mac OS X",
                "-Dsun.awt.fontconfig=" + new File("stubs/mac-fontconfig.properties").getAbsolutePath()));
        cmd.addAll(Arrays.asList(jvmEtArgs));
        return lance(new File(tmp.getRoot(), MAC_CONFIG), cmd.toArray(new String[0]));
    }

    /** Oracle appBundler : les chemins viennent de com.e-center.freedoc.mac.javapath */
    private void appBundlerOracle(String bash, String executable) throws Exception {
        // In this layout the current jar sits in Contents/Java and the launcher locates paths from
        // the javapath property.
        fichier("Freedoc.app/Contents/Java/centerdoc.jar", "ancienne");
        fichier(MAC_CONFIG + "/centerdoc.jar", "nouvelle");
        executable("Freedoc.app/Contents/MacOS/" + executable);
        File config = new File(tmp.getRoot(), MAC_CONFIG);
        // The bash property selects the relaunched executable: false expects JavaAppLauncher, true
        // expects Freedoc.
        assertEquals(0, attendFin(lanceMac("-Dcom.e-center.freedoc.mac.appBundlerOracle=true",
                "-Dcom.e-center.freedoc.mac.bash=" + bash,
                "-Dcom.e-center.freedoc.mac.javapath=" + config + "/Lanceur.app/Contents/Java/",
                "lanceur.Lanceur", "Freedoc", "centerdoc.jar", "centerdoc.jar", "a", "b")));
        assertEquals("nouvelle", lit(new File(tmp.getRoot(), "Freedoc.app/Contents/Java/centerdoc.jar")));
        assertFalse(new File(config, "centerdoc.jar").exists());
        assertTrue(new File(config, "lanceur.log").exists());
        attendTexte(new File(tmp.getRoot(), "Freedoc.app/Contents/MacOS/relance.txt"),
                tmp.getRoot() + "/Freedoc.app/Contents/MacOS/" + executable + " /C a b");
    }

    @Test
    public void macAppBundlerOracleRelanceJavaAppLauncher() throws Exception {
        appBundlerOracle("false", "JavaAppLauncher");
    }

    @Test
    public void macAppBundlerOracleAvecBashRelanceFreedoc() throws Exception {
        appBundlerOracle("true", "Freedoc");
    }

    @Test
    public void macAncienBundleRelanceJavaApplicationStub() throws Exception {
        fichier("Freedoc.app/Contents/Resources/Java/centerdoc.jar", "ancienne");
        fichier(MAC_CONFIG + "/centerdoc.jar", "nouvelle");
        executable("Freedoc.app/Contents/MacOS/JavaApplicationStub");
        // Without the bundler properties the older layout is used: jar under Resources/Java and
        // JavaApplicationStub relaunched.
        assertEquals(0, attendFin(lanceMac("lanceur.Lanceur", tmp.getRoot() + "/Freedoc", "centerdoc.jar", "centerdoc.jar", "a", "b")));
        assertEquals("nouvelle", lit(new File(tmp.getRoot(), "Freedoc.app/Contents/Resources/Java/centerdoc.jar")));
        attendTexte(new File(tmp.getRoot(), "Freedoc.app/Contents/MacOS/relance.txt"),
                tmp.getRoot() + "/Freedoc.app/Contents/MacOS/JavaApplicationStub /C a b");
    }
}
