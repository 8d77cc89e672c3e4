// Build step at generate-sources: copies the sources (less build-excluded.txt) and stubs/ (less
// stubs/servers and stubs/cores, which go with the tests) into one source root, puts the AARs'
// classes on the class path, and runs Debian's aapt for R and the resource apk.
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

File base = project.basedir
File target = new File(project.build.directory)
File classes = new File(project.build.outputDirectory)
File testClasses = new File(project.build.testOutputDirectory)

// 1. sources
Set excluded = new File(base, 'build-excluded.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
File srcOut = new File(project.properties['src.filtered'])
srcOut.deleteDir()
List roots = [new File(base, 'src/main/java')]
new File(base, 'stubs').eachDir { if (!(it.name in ['servers', 'cores'])) roots << it }
roots.each { root ->
    root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        String rel = base.toPath().relativize(f.toPath()).toString()
        if (excluded.contains(rel) || !(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        File dest = new File(srcOut, root.toPath().relativize(f.toPath()).toString())
        dest.parentFile.mkdirs()
        Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
    }
}

// the replacements of outside servers (stubs/servers) are compiled with the tests
if (new File(base, 'stubs/servers').exists()) project.addTestCompileSourceRoot(new File(base, 'stubs/servers').path)
// the stand-in emulator core (a Robolectric shadow of NativeRetroCore) too
if (new File(base, 'stubs/cores').exists()) project.addTestCompileSourceRoot(new File(base, 'stubs/cores').path)

// 2. AARs: classes.jar and libs/*.jar into the class path, res/ kept for aapt
def unjar = { InputStream input, File dest ->
    def zin = new java.util.zip.ZipInputStream(input)
    def e
    while ((e = zin.nextEntry) != null) {
        if (e.directory || e.name == 'module-info.class') continue
        File out = new File(dest, e.name)
        out.parentFile.mkdirs()
        Files.copy(zin, out.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
File aarDir = new File(target, 'aar')
File stamp = new File(aarDir, '.stamp')
def aars = project.artifacts.findAll { it.type == 'aar' }.sort { it.id }
String key = aars.collect { it.id + ':' + it.scope }.join('\n')
if (!stamp.exists() || stamp.text != key || !new File(classes, 'androidx').exists()) {
    aarDir.deleteDir()
    aars.each { a ->
        File dest = a.scope == 'test' ? testClasses : classes
        def zip = new ZipFile(a.file)
        File resOut = new File(aarDir, "${a.groupId}_${a.artifactId}")
        zip.entries().each { e ->
            if (e.directory) return
            if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
                unjar(zip.getInputStream(e), dest)
            } else if (e.name == 'AndroidManifest.xml' || (e.name.startsWith('res/') && a.scope != 'test')) {
                File out = new File(resOut, e.name)
                out.parentFile.mkdirs()
                if (e.name.endsWith('.xml')) {
                    // aapt v1 knows neither android:lStar nor <id name=".."/> tags
                    String text = zip.getInputStream(e).getText('UTF-8')
                    text = text.replaceAll(/\s+android:lStar="[^"]*"/, '').replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                    text = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                    out.setText(text, 'UTF-8')
                } else {
                    Files.copy(zip.getInputStream(e), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
        zip.close()
    }
    stamp.text = key
}

// 3. aapt: R for the app and for every AAR package, and the resource apk Robolectric loads
File rOut = new File(project.properties['src.r'])
rOut.deleteDir()
rOut.mkdirs()
List packages = []
List resDirs = []
aarDir.eachDir { d ->
    File manifest = new File(d, 'AndroidManifest.xml')
    def m = manifest.exists() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (m) packages << m[0][1]
    if (new File(d, 'res').exists()) resDirs << new File(d, 'res')
}
File apk = new File(target, 'app.ap_')
List cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', new File(base, 'src/main/AndroidManifest.xml').path,
            '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
File assets = new File(base, 'src/main/assets')
if (assets.exists()) cmd += ['-A', assets.path]
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', rOut.path,
        '--extra-packages', packages.unique().findAll { it && it != 'com.vellenix.plus' }.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
String aaptOut = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException('aapt failed:\n' + aaptOut)
project.addCompileSourceRoot(rOut.path)

// 4. Robolectric reads the resources, manifest and assets from here
File cfg = new File(testClasses, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_resource_apk=${apk.path}
android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${assets.path}
android_custom_package=com.vellenix.plus
"""
