/*
 * Runs the aligner executable from stubs/ as a separate process and checks what it reports. Each
 * command line is built from the engine's argument objects and flattened for Runtime.exec, and the
 * "LP:" lines on stderr come back as a map through ProcessPropertyReader. The tests cover a
 * registration-status query, a montage of two images, the same run through AlignerRunner, and a
 * montage with a missing input.
 */
package com.torberel.imagealigner.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torberel.imagealigner.AlignerOptions;
import com.torberel.imagealigner.CommandArgument;
import com.torberel.imagealigner.CommandLine;
import com.torberel.imagealigner.DateChecksum;
import com.torberel.imagealigner.FileList;
import com.torberel.imagealigner.ImageType;
import com.torberel.imagealigner.ResultCode;
import com.torberel.imagealigner.WorkDirectory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the aligner stand-in of stubs/ on the command line the engine's argument providers build,
 * and reads its "LP:" lines back through the engine's property reader.
 */
public class StandInAlignerTest {
    /**
     * Each test gets fresh folders, so the copied executable and the work folder never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File exe;
    private File work;

    @Before
    public void install() throws Exception {
        File dir = tmp.newFolder("ImageAligner");
        exe = new File(dir, "LPImageAligner");
        Files.copy(new File("stubs/imagealigner/LPImageAligner").toPath(), exe.toPath());
        // Without the execute bit, Runtime.exec could not start the copied file.
        exe.setExecutable(true);
        work = tmp.newFolder("work");
    }

    /**
     * Every test image is 30 pixels high, so a side-by-side montage stays 30 high and only the
     * widths add up.
     */
    private String image(String name, int width) throws Exception {
        File f = new File(tmp.getRoot(), name);
        ImageIO.write(new BufferedImage(width, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }

    /** The "LP:" values the run wrote to stderr; its exit status is kept as "exit". */
    private Map run(CommandLine cl) throws Exception {
        Process p = Runtime.getRuntime().exec(cl.flatten());
        ProcessPropertyReader err = new ProcessPropertyReader(p.getErrorStream(), "ERROR", false);
        // The reader starts before waitFor so stderr is drained while the process runs. The "exit"
        // key is added after stopPumping and cannot clash with the "LP: " keys.
        err.start();
        int exit = p.waitFor();
        err.stopPumping();
        err.properties.put("exit", String.valueOf(exit));
        return err.properties;
    }

    /**
     * The command line is the executable, the list-file arguments, the default options, the work
     * folder and the checksum, in that order. The finally block deletes the list files even when
     * the run throws.
     */
    private Map montage(String[] paths) throws Exception {
        FileList list = new FileList(ImageType.PHOTOGRAPHIC, work, paths, " ");
        CommandLine cl = new CommandLine();
        cl.addEntry(new CommandArgument.Builder(exe.getAbsolutePath()).build());
        cl.addAll(list.toArguments());
        cl.addAll(new AlignerOptions.Builder().build().toArguments());
        cl.addAll(new WorkDirectory(work, "", "LP-DA", "JPG").toArguments());
        cl.addAll(DateChecksum.getInstance().toArguments());
        try {
            return run(cl);
        } finally {
            list.deleteListFiles();
        }
    }

    @Test
    public void montageOfTwoImages() throws Exception {
        CommandLine status = new CommandLine();
        status.addEntry(new CommandArgument.Builder(exe.getAbsolutePath()).build());
        status.addAll(DateChecksum.getInstance().toArguments());
        // Asks only for the registration status, with no images, so the reply carries the mode and
        // validity lines.
        status.addEntry(new CommandArgument.Builder("-reg_status").withValue(1).build());
        Map reg = run(status);
        assertEquals("trial", reg.get("LP: current_mode"));
        assertEquals("1", reg.get("LP: valid"));

        Map result = montage(new String[]{image("a.png", 40), image("b.png", 50)});
        assertEquals("0", result.get("exit"));
        assertEquals(ResultCode.SUCCESS, ResultCode.fromCode(Integer.parseInt((String) result.get("LP: return_code"))));
        assertEquals("100", result.get("LP: progress_percent"));
        BufferedImage out = ImageIO.read(new File(work, (String) result.get("LP: output_image_0")));
        // Widths 40 + 50 = 90 show that the two inputs were placed side by side.
        assertEquals(90, out.getWidth());
        assertEquals(30, out.getHeight());
    }

    @Test
    public void alignImagesRunsTheAligner() throws Exception {
        // The path is a static field, so it must be set before the runner starts the aligner.
        AlignerRunner.executablePath = exe.getAbsolutePath();
        FileList list = new FileList(ImageType.PHOTOGRAPHIC, work, new String[]{image("a.png", 40), image("b.png", 50)}, " ");
        ResultCode code = ((AlignerRunner) AlignerRunner.getInstance()).alignImages(list,
                new AlignerOptions.Builder().build(), new WorkDirectory(work, "", "LP-DA", "JPG"));
        list.deleteListFiles();
        assertEquals(ResultCode.SUCCESS, code);
    }

    @Test
    public void missingImageFails() throws Exception {
        Map result = montage(new String[]{image("a.png", 40), new File(tmp.getRoot(), "gone.png").getAbsolutePath()});
        assertEquals("3", result.get("LP: return_code"));
        assertEquals("3", result.get("exit"));
        // ResultCode has no member for code 3, so this case is checked through the raw strings.
        assertNull(ResultCode.fromCode(3));
        assertNull(result.get("LP: output_image_0"));
    }
}
