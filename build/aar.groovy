// Build step run by gmavenplus at `initialize`: puts each AAR's classes.jar on the classpath in place
// of the .aar, compiles the app's and the libraries' resources with Debian's aapt into the resources
// apk that Robolectric loads, and writes the R classes (the app's, and one per library holding its own
// R.txt symbols with the app's values).
import groovy.io.FileType

def target = new File(project.build.directory)
def base = project.basedir
def aarRoot = new File(target, 'aar')
def gen = new File(target, 'generated-sources/r')
def resDirs = []
def libs = [:]

def fixRes = { File res ->
    res.eachFileRecurse(FileType.FILES) { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def fixed = text
        if (f.parentFile.name.startsWith('values')) {
            fixed = fixed.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            fixed = fixed.replaceAll(/<attr\b[^>]*>/) { tag -> tag.contains('name="android:') ? tag.replaceAll(/\s+format="[^"]*"/, '') : tag }
        }
        if (f.parentFile.name.startsWith('layout')) fixed = fixed.replace('"@id/', '"@+id/')
        if (fixed != text) f.write(fixed, 'UTF-8')
    }
}

project.artifacts.each { a ->
    if (a.type != 'aar') return
    def dir = new File(aarRoot, "${a.groupId}.${a.artifactId}-${a.version}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        ant.unzip(src: a.file, dest: dir)
        def res = new File(dir, 'res')
        if (res.exists()) fixRes(res)
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) ant.zip(destfile: jar) { fileset(dir: dir, includes: 'AndroidManifest.xml') }
    a.file = jar
    a.artifactHandler.addedToClasspath = true
    def res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
        libs[pkg] = rtxt
    }
}

gen.deleteDir()
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--extra-packages', 'com.salesforce.barcodescannerplugin',
           '-M', "$base/src/main/AndroidManifest.xml", '-I', project.properties['framework.res'],
           '-J', gen.path, '-F', "$target/resources.ap_", '--output-text-symbols', target.path,
           '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
if (new File(base, 'src/main/assets').exists()) cmd += ['-A', "$base/src/main/assets"]
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$out")

def values = [:]
new File(target, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) values["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
libs.each { pkg, rtxt ->
    if (pkg == 'com.obnerex.community') return
    def types = [:].withDefault { [] }
    rtxt.eachLine { line ->
        def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
        if (m && values["${m[0][1]} ${m[0][2]}"]) types[m[0][1]] << m[0][2]
    }
    def src = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    types.each { type, names ->
        src << "  public static final class $type {\n"
        names.unique().each { n ->
            def (kind, value) = values["$type $n"]
            src << "    public static final $kind $n = ${kind == 'int[]' ? value : value};\n"
        }
        src << "  }\n"
    }
    src << "}\n"
    def file = new File(gen, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = src.toString()
}

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obnerex.community
"""

// The compile classpath, for compiling outside Maven.
new File(target, 'classpath.txt').text = project.artifacts.findAll { it.scope in ['compile', 'provided'] }*.file.join(':')
