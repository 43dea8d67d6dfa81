package lanceur;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

import org.jdesktop.layout.GroupLayout;

/**
 * cette classe permet 
 * - de remplacer le jar courant d'un logiciel par sa nouvelle version
 * - puis de relancer ce logiciel.
 * 
 * Paramètres attendus :
 * 1 : l'executable du logiciel à lancer (sans extension .app / .exe)
 * 2 : le jar contenant la nouvelle version
 * 3 : le jar courant à écraser
 * 
 * Les paramètres suivants (jusqu'au 10 ième) sont transmis au logiciel relancé.
 * Sous mac, avec la propriété com.e-center.freedoc.mac.appBundlerOracle, les chemins
 * sont déduits de la propriété com.e-center.freedoc.mac.javapath.
 */
public class Lanceur extends javax.swing.JFrame {

    /**
     * main fills at most the first seven slots. Lance_applic ignores the null ones.
     */
    static String[] memorise_les_args = new String[10];
    
    /** la variable tenant l'executable à lancer après le process de mise à jour*/
    static String nom_applic_executableParente = "";
    
    /** le chemin du jar de la nouvelle version*/
    static String nom_new = "";
    // le nom du jar courant à remplacer
    static String nom_a_renommer = "";
    
    // est-ce un os mac
    public static boolean osIsMacOsX ;
    /**
     * Set on the event thread by main before execute runs.
     */
    static Lanceur monLanceur;
    // code retour global 0 si ok
    static int monRetour=0;
    
    // nom du fichier de log
    String NOM_LOG_JAVA="lanceur.log";
    // le .app parent est-il packagé par l'appbundler Oracle
    boolean appBundlerOracle = false;
    
    // y a t il une commande bash
    static boolean commandeBash = false;
    
    // répertoire java du .app parent
    String dir_java_Parente = "";

    /**
     * nom de la propriété système donnant le chemin java du lanceur sous mac
     */
    final String repJavaMacFreedocPropertie = "com.e-center.freedoc.mac.javapath";
    
    /**
     * nom de la propriété système indiquant un appel via la commande bash sous mac
     */
    final static String appelBashJavaMacFreedocPropertie = "com.e-center.freedoc.mac.bash";
    
    /**
     * le répertoire de config des fichiers properties de freedoc spécial mac
     * .app/Contents/Resources/config
     */
    public String DIR_MAC_CONFIG = "/Contents/Resources/config";
    
    private String directory_applicParente = null;
    // le répertoire config de la version parente
    private String directory_configParente;
    // le logger system
    static final Logger logger = Logger.getLogger("Applic");
    
   
     private JLabel jLabel1;
    private JLabel jLabel2;
    
    public Lanceur() {
        initComponents();
        init();
         this.setTitle("Mise à jour logiciel");
       
        
    }
    
 

    public int execute() {
        logger.log(Level.INFO, "execute");

        File current=null;
        File newVersion = new File(nom_new);
        /** le nombre de milli secondes d'attente maximale de l'apparition de old.jar*/
        long millisecondesPourAttente = 5000;
        File old = new File(dir_java_Parente + "/old.jar");
        long timeAfter = 0;
        long timeBefore = System.currentTimeMillis();
        boolean miseAJour = true;
  
        // The loop spins until old.jar shows up in the java directory or 5000 ms have passed since
        // timeBefore. Either way, the update goes on after the loop.
        while (!old.exists() && (timeAfter < (timeBefore + millisecondesPourAttente))) {
            timeAfter = System.currentTimeMillis();
        }
            logger.log(Level.INFO, "nouvelle version freedoc : " + newVersion.getAbsolutePath());
           
            if (newVersion.exists()) {
                // on récupère le nom courant du jar centerdoc en conservant l'extension
                current = new File(dir_java_Parente + "/" + nom_a_renommer);
                logger.log(Level.INFO, "version freedoc courante : " + current.getAbsolutePath());
                logger.log(Level.INFO, "version freedoc old : " + old.getAbsolutePath());
                logger.log(Level.INFO, "renommage current en old");
                // The current jar is moved to old.jar first. This frees its name for the new
                // version and keeps a copy to put back if the next rename fails.
                current.renameTo(old);

                // on renomme la nouvelle version en centerdoc
                logger.log(Level.INFO, "version freedoc newVersion : " + newVersion.getAbsolutePath());
                logger.log(Level.INFO, "renommage newVersion en current");
                // When the new jar does not exist, miseAJour keeps its initial true. The return
                // code then depends only on the relaunch.
                miseAJour = newVersion.renameTo(current);

                if (miseAJour) {
                    logger.log(Level.INFO, "supression version old");
                    // old.jar is removed only once the new jar holds the current name.
                    old.delete();
                } else {
                    // échec : on remet la version old sous le nom courant
                    logger.log(Level.SEVERE, "échec du renommage newVersion en current, restauration de old");
                    old.renameTo(current);
                }
            }

        
        logger.log(Level.INFO, "lancement application mère : {0}", nom_applic_executableParente);      
       // Lance_applic is evaluated first, so the application is relaunched even when the rename
       // failed. The result is -1 if either the launch or the update failed.
       if (!Lance_applic(new File(nom_applic_executableParente), memorise_les_args) || !miseAJour)
           return -1;
       return 0;
        
    }
    

    /**
     * Exécute un process spécifié par le nom complet de ce dernier
     * avec les arguments donnés
     * Sous mac, lance l'exécutable contenu dans le .app
     */
    public boolean Lance_applic(File une_applic, String[] les_args) {

         logger.log(Level.INFO, "Lance_applic");
         logger.log(Level.INFO, "une_applic: {0}", une_applic.getAbsolutePath());
         boolean retour= false;
         

        if (une_applic.exists()) {
            String executable_avec_params = une_applic.getAbsolutePath();
            // On mac the .app bundle is a directory. The program actually run is chosen inside it
            // by packaging type and by the bash property.
            if (osIsMacOsX) {
                // choix de l'exécutable selon le type de packaging du .app
                if (appBundlerOracle) {
                    if (commandeBash == false) {
                        executable_avec_params += "/Contents/MacOS/JavaAppLauncher";
                    }
                    else {
                        executable_avec_params += "/Contents/MacOS/Freedoc";
                    }
                } 
                else {
                    executable_avec_params += "/Contents/MacOS/JavaApplicationStub";
                }
            }
            String[] cmd = null;
            // With null args, cmd stays null, nothing is launched and false is returned.
            if (les_args != null) {
                // Null slots are skipped in both loops. With 5 arguments given to main, nbarg is 2
                // and cmd holds 4 entries: the executable, "/C" and the two values.
                int nbarg = 0;
                for (int i = 0; i < les_args.length; i++) {
                    if (les_args[i] != null) {
                        nbarg++;
                    }
                }

                cmd = new String[nbarg + 2];
                cmd[0] = executable_avec_params;
                // "/C" always sits between the executable and the forwarded arguments, whatever
                // the os.
                cmd[1] = "/C";

                int ia = 2;
                for (int i = 0; i < les_args.length; i++) {
                    if (les_args[i] != null) {
                        cmd[ia++] = les_args[i];
                    }
                }
            }
            if (cmd != null) {
                Runtime rt = Runtime.getRuntime();

                try {
                    logger.log(Level.INFO, "lancement de rt.exec(cmd) :{0}", cmd);
                    // exec does not wait for the process, so true only means it was started.
                    rt.exec(cmd);
                    retour = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "erreur dans rt.exec(cmd) :{0}{1}", new Object[]{cmd,  ex.getMessage()});
                    retour = false;         
                }
            }
        } //  fin une_applic.exists()
        else {
            // boite d'erreur freedoc non trouvé
            String messageErreur = "Logiciel " + une_applic.getName() + " non trouvé !";
            logger.log(Level.SEVERE, messageErreur);
            // The dialog is modal, so the exit in main waits until the user closes it.
            JOptionPane.showMessageDialog(null, messageErreur); 
            retour = false;         
        }
        return retour;
    }


    /**
     * Configure le look and feel selon l'os
     */
    private static void configureUI() {
        JRadioButton radio = new JRadioButton();
        radio.getUI().uninstallUI(radio);
        JCheckBox checkBox = new JCheckBox();
        checkBox.getUI().uninstallUI(checkBox);

        String os = System.getProperty("os.name").toLowerCase();
        // infos sur le os ...
        boolean osIsMacOsX = "mac os x".equals(os);
        try {
            if (osIsMacOsX) {
                javax.swing.UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
            } else {
                javax.swing.UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            }
        } catch (Exception e) {
            // An unavailable look and feel is only printed, and the window keeps the default one.
            System.out.println("Can't change L&F: " + e);
        }
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setResizable(false);
        jLabel1.setText("Installation d'une nouvelle version du logiciel");

        jLabel2.setText("Veuillez patienter ...");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(34, 34, 34)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 198, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                    .add(layout.createSequentialGroup()
                        .add(jLabel1, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                        .add(36, 36, 36))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(32, 32, 32)
                .add(jLabel1)
                .add(4, 4, 4)
                .add(jLabel2)
                .addContainerGap(20, Short.MAX_VALUE))
        );
        setSize(new Dimension(382, 133));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Point d'entrée : mémorise les paramètres, affiche la fenêtre
     * puis lance la mise à jour et quitte avec son code retour
     */
    public static void main(String args[]) {
        
        System.out.println("main");
        if (args.length > 0) {
            System.out.println("nom_applic_executable param 0 " + args[0]);
            nom_applic_executableParente = args[0];
        }
        if (args.length > 1) {
            nom_new = args[1];
        }
        if (args.length > 2) {
            System.out.println("main args[2]:nom_a_renommer:" + args[2]);
            nom_a_renommer = args[2];
        }
        String os = System.getProperty("os.name").toLowerCase();
        // infos sur le os ...
        osIsMacOsX = "mac os x".equals(os);
        // The extension is appended here, so the first parameter is given without it. Under the
        // appbundler, init later replaces this whole value.
        if (osIsMacOsX) {
            nom_applic_executableParente += ".app";
        } else {
            nom_applic_executableParente += ".exe";
        }

        int j=0;
        // Only args[3] to args[9] are forwarded, so at most 7 extra values reach the relaunched
        // program. With 12 arguments, slots 0 to 6 are filled and 7 to 9 stay null.
        for (int i=3; i < args.length && i < 10; i++) {
             memorise_les_args[j++] = args[i];
        }
     
        /* Create and display the lanceur */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                 monLanceur = new Lanceur();
                 monLanceur.pack();
                 monLanceur.setVisible(true);

            java.awt.EventQueue.invokeLater(new Runnable() {
                 public void run() {
                     monRetour = monLanceur.execute();
                     System.exit(monRetour);
                }
            });

           }
        });
    }
    
    
    /** 
     * initialise les répertoires et noms de fichiers du lanceur selon l'os,
     * puis le logger et le look and feel
     */
    public void init() {
        try {
         // init reads osIsMacOsX and the parameters, so it relies on main having set them before
         // the frame is built.
         if (osIsMacOsX)   {
             // check si appbundler conf
           
            if (System.getProperty("com.e-center.freedoc.mac.appBundlerOracle") != null) {
                appBundlerOracle = true;     
                 String javaLibraryPathLanceur = System.getProperty(this.repJavaMacFreedocPropertie);
  
                 nom_a_renommer="centerdoc.jar";
                  logger.log(Level.INFO, "correction parametre jar nom_a_renommer sous le répertoire java :" + nom_a_renommer);

                 int pos1 = javaLibraryPathLanceur.indexOf("Resources/config/Lanceur.app/Contents/Java/");
                 dir_java_Parente = javaLibraryPathLanceur.substring(0,pos1)+"Java";                 
                 directory_configParente = javaLibraryPathLanceur.substring(0,pos1)+"Resources/config";
                 nom_new = directory_configParente + "/centerdoc.jar";
                 
                int pos2 = javaLibraryPathLanceur.indexOf("/Contents/Resources/config/Lanceur.app/Contents/Java/");
                 nom_applic_executableParente = javaLibraryPathLanceur.substring(0,pos2);
                 
            }
            else {
                appBundlerOracle = false;     
               
                dir_java_Parente=new File(nom_applic_executableParente).getAbsolutePath() + "/Contents/Resources/Java/";
                directory_configParente=new File(nom_applic_executableParente).getAbsolutePath() + DIR_MAC_CONFIG;
      
            }
                // Only the value "true", in any case, turns on the bash launch.
                if (System.getProperty(appelBashJavaMacFreedocPropertie) != null && System.getProperty(appelBashJavaMacFreedocPropertie).equalsIgnoreCase("true")) {
                        commandeBash = true;
            }

         }
                          else {
                        // The working directory must contain a separator followed by "config". For
                        // example, "C:\App\config" gives dir_java_Parente "C:\App".
                        String directory_applic = new File("").getCanonicalPath();
                        System.out.println("init directory_applic getCanonicalPath:" + directory_applic);

                 // retire \config du chemin pour obtenir le répertoire parent
                    int pos1 = directory_applic.indexOf(File.separator + "config");
                    dir_java_Parente = directory_applic.substring(0,pos1);
                    directory_configParente = directory_applic;

                }
        } catch (IOException ex) {
            // A failure of getCanonicalPath is only shown. init goes on with the paths left as
            // they were.
            JOptionPane.showMessageDialog(null, "directory_applic :\n" + ex.getMessage());
        }

      
        // initialise le log via un logger
        initLogger();
        
        // Messages logged earlier in init, before initLogger, do not reach the log file.
        logger.log(Level.INFO, "init:appBundlerOracle:" + appBundlerOracle);
        logger.log(Level.INFO, "init:dir_java_Parente:" + dir_java_Parente);
        logger.log(Level.INFO, "init:directory_configParente:" + directory_configParente);
        logger.log(Level.INFO, "init:nom_applic_executable" + nom_applic_executableParente);
        logger.log(Level.INFO, "init:nom_new:" + nom_new);
        logger.log(Level.INFO, "init:nom_a_renommer:" + nom_a_renommer);
        if (!osIsMacOsX)
        try {
            configureUI();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "configureUI : \n" + ex.getMessage());
        }
    }
    
    /**
     * Initialise un simpleHandler basique sur un logger principal
     */
    private void initLogger() {
        
         // The log file lives in the config directory, so initLogger must run after that directory
         // is known. The handler appends across runs to a single file limited to about 1,000,000
         // bytes.
         String nomFichierLog = directory_configParente +"/"+ NOM_LOG_JAVA;
         System.out.println("nomFichierLog"+nomFichierLog);
        // log sous 1 seul fichier
        try {
            // Création d'un FileHanlder.
            FileHandler fHandler = new FileHandler(nomFichierLog, 1000000, 1, true);
            fHandler.setLevel(Level.INFO);
            // Définition du formatter.
            fHandler.setFormatter(new SimpleFormatter());
            // Ajout du nouveau Handler au logger.
            logger.addHandler(fHandler);
            logger.log(Level.INFO, "initialisation du logger de l'application");
        } catch (Exception ex) {
           // On failure, the logger keeps only its default handlers.
           System.out.println( "Initialisation du FileHandler - Echec de la création du fichier log.");
        }
    }
    
    
    public String getDirectory_applicParente() {
        return directory_applicParente;
    }
    // le répertoire java du freedoc courant
    public String getDir_java_Parente() {
        return dir_java_Parente;
    }


    
    
    
}
