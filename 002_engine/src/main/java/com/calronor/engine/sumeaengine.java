/*
 * Loads meshes from a binary object format and draws them through a sumearender. It transforms
 * each mesh into camera space, clips it against the near plane and projects it to the screen.
 * Loading (loadMesh, loadLOD) reads surfaces, points, triangles and UV data and registers surfaces
 * and textures in shared name-to-index tables. Then remapMesh fills each triangle's texture
 * coordinates, flags and shared normal offsets. renderObjects resolves the node hierarchy, culls
 * objects against the view frustum and the renderer's occlusion test, and picks a LOD mesh and a
 * light. It then fills the preallocated projized and normalZUV buffers and splits triangles that
 * cross the near plane through splitPolygon and its helpers. Each triangle is an 8-int record:
 * three point offsets (index times three), a surface index, three normal offsets and a flag word.
 */
package com.calronor.engine;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class sumeaengine {
    public static double PI = 3.1415926535897931;
    /**
     * Evaluates to about 57.2958, the number of degrees in one radian.
     */
    public static double A2R = 360 / (2 * PI);

    /**
     * loadMesh compares the leading short of every object stream with this value and returns null
     * when they differ.
     */
    private static final int SE_VERSIONINFO = 27; // Version for general file format!

    private int xsize, ysize;
    /**
     * Screen centre in pixels, added after the perspective divide; a 640 pixel wide target gives
     * xmid 320.0.
     */
    private float xmid, ymid;
    /**
     * vrx and vry are the tangents of the half fields of view and are used in the frustum test.
     * vrxm and vrym equal sqrt(1 + t*t) and scale a bounding radius so it is measured against the
     * slanted side planes.
     */
    protected float vrx, vry, vrxm, vrym;
    /**
     * Focal lengths in pixels, recomputed from the camera on every renderObjects call; the Pnc
     * variants are divided by nearClip so points already lying on the near plane can be projected
     * without a divide.
     */
    protected float fov, fovY, fovPnc, fovYPnc;
    protected float farClip, nearClip;


    private Component vc; // Component on which we're rendering
    private Applet pa = null; // Applet from which we want to load textures etc.
    private sumearender render; // Renderer used

private Hashtable textureHash; // Texture name to index hash (int)
private Hashtable envHash;     // Env map name to index hash (int)
private Hashtable surfHash;  // Surface name to index hash (int)
private Vector surfvec; // Surface vector
private int     numSurfaces; // Number of surfaces registered.



    // Pre-allocated polygon data
    private float projized[]; // Y X Z per point
    private float normalZUV[]; // zuv per point normal
    /**
     * Per-object counts: mPolyCnt counts mesh triangles kept whole, cPolyCnt counts triangles
     * produced by near-plane splitting; both are reset before each object.
     */
    private int mPolyCnt;
    private int cPolyCnt;
    /**
     * meshPolys holds offsets into mesh.polys of the triangles drawn unchanged; clipPolys holds
     * offsets into cPolys of the split triangles.
     */
    private int meshPolys[];
    private int clipPolys[];

    /**
     * Per-frame sort keys (depths) and the matching object indices for visible objects; only the
     * first visc entries are valid.
     */
    private int s_dis[];
    private int s_ofs[];

    private float cTexCrd[]; // Clipped polygons texture coords
    private int cPolys[];    // Clipped polygons list

    // Splitter params
    private float sPoints[];
    /**
     * Point at the current mesh's points, polys and texCrd arrays while splitting; resetSplitter
     * sets them before any splitPolygon call.
     */
    private float sTex[];
    private int sPolys[];
    /**
     * Write cursors used during splitting. pOffs indexes cPolys and cTexCrd together, 8 slots per
     * triangle. prOffs indexes projized after the mesh's own points. uvOffs indexes normalZUV
     * after the mesh's own normals.
     */
    private int pOffs;
    private int prOffs;
    private int uvOffs;

     private sumealight cameraLight; // Runtime camera light

    //--------------------------
    // CONSTRUCTOR
    //--------------------------

    public sumeaengine(sumearender render, int xsize, int ysize,
                  int maxPolys, Component vc) {
        // Screen size, buffer sizes and the renderer are fixed here, and the renderer is
        // initialised before anything is handed to it.
        this.xsize = xsize;
        this.ysize = ysize;
        xmid = (float) (xsize / 2.0);
        ymid = (float) (ysize / 2.0);
        this.render = render;
        render.init(xsize, ysize, maxPolys, vc);
        // If vc is not an Applet the cast throws and pa stays null; later image and LOD loading
        // then read local files instead of URLs relative to the applet code base.
        try {
            pa = (Applet) vc;
        } catch (Exception e) {
            // Not an applet...
        }
        this.vc = vc;

        // Triangle buffers hold 8 slots per triangle, matching the mesh.polys record layout, so
        // split output can be read with the same offsets.
        cPolys = new int[maxPolys * 8];
        meshPolys = new int[maxPolys * 2];
        clipPolys = new int[maxPolys * 2];
        cTexCrd = new float[maxPolys * 8];

        projized = new float[maxPolys * 9]; // Room for clipped vertices
        normalZUV = new float[maxPolys * 9]; // Room for clipped normals

        // Presort
        s_dis = new int[maxPolys >> 3];
        s_ofs = new int[maxPolys >> 3];

        // Camera light
        cameraLight = new sumealight(-200000, 0, 0,
                                    0x808080, 0x808080, 0x202020, 128, "cameraLight");
        // The camera light is registered with the renderer once; renderObjects uses it for every
        // object without a targetLight.
        render.initLight(cameraLight);
     
        // Creates the empty name tables so addSurface and loadMesh can be used straight after
        // construction.
        resetSurfaces(); // Prepare surface buffers

    }

    //--------------------------
    // PUBLIC METHODS
    //--------------------------

     public void resetSurfaces() {
        // Replaces all name tables, so textures and env maps named again by later loads are loaded
        // again rather than reused.
        textureHash = new Hashtable();
        envHash = new Hashtable();
        surfHash = new Hashtable();
        surfvec = new Vector();
        numSurfaces = 0;
     }

     public void addSurface(sumeasurface s) {
        String name=s.name;

        // A surface whose name is already registered is ignored, and the first registration wins.
        // New names get the next index, which keeps each surfHash value equal to that surface's
        // position in surfvec; remapTextures relies on this.
        if (!surfHash.containsKey(name)) {
               surfHash.put(name,new Integer(numSurfaces++));
               surfvec.addElement(s);    // Add to surface vector
        }

        // Update surface list
        int sz=surfvec.size();
        // The renderer's surface array is rebuilt from the whole vector on every call, including
        // calls that added nothing.
        sumeasurface surfaces[]=new sumeasurface[sz];
        for (int j=0;j<sz;j++) surfaces[j]=(sumeasurface)surfvec.elementAt(j);
        render.setSurfaces(surfaces);
     }

     public Vector getSurfaces() {
                // Returns the live vector, so changes made by the caller affect later remapping
                // and rendering.
                return surfvec;
     }

     public int getImageOffset(String name) {
        // An unknown name makes get return null; the resulting exception is swallowed and -1 is
        // returned.
        int r = -1;
        try {
            r = ((Integer) textureHash.get(name)).intValue();
        } catch (Exception e) {
        }
        return r;
     }

     public sumeasurface getSurface(String name) {
        sumeasurface s;
        // Linear scan in registration order that returns the first surface with an equal name, or
        // null when none matches.
        for (int i=0;i<surfvec.size();i++) {
             s = (sumeasurface) surfvec.elementAt(i);
             if (s.name.equals(name)) return s;
        }
        return null;
     }


    public Image loadTextureImage(String name) {
        Image img = null;
        // The tracker blocks in waitForAll until the image is loaded or has failed, so the caller
        // gets a finished image.
        MediaTracker mt = new MediaTracker(vc);
        // With an applet the name is resolved against the code base; otherwise it is used as a
        // local file path.
        if (pa != null) {
            System.out.print("Loading texture " + name + "...");
            img = pa.getImage(pa.getCodeBase(), name);
            try {
                mt.addImage(img, 0);
                mt.waitForAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
                img = Toolkit.getDefaultToolkit().getImage(name); 
            try {
                mt.addImage(img, 0);
                mt.waitForAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } 

        // A null image is replaced by a blank 256x256 image created by the component, so callers
        // always receive an image.
        if (img == null) {
            img = vc.createImage(256, 256); // Empty image
            System.out.println("failed! Creating empty texture.");
        } else {
            System.out.println("loaded!");
        }
        return img;
    }

    // ---------------------------------------------------------------

    /**
     * Remaps normals and generates uv coords for texture mapping for runtime
     * use. Normals are smoothed.
     */
    public void remapMesh(sumeamesh mesh) {
          // Textures must be remapped first: remapTextures overwrites the flag word at p+7, and
          // remapNormals may then downgrade smooth shading to flat in that same word.
          remapTextures(mesh);
          remapNormals(mesh);
    }

    private void remapTextures(sumeamesh mesh) {

        // ----------------------------- Update Texture mapping, envmapping
        sumeasurface s;
        matrix3x3 rotMat;
        int uvIndex;    // 2 texture coord for each vertex
        int vIndex;
        int i = 0;
int colorTex,sOfs;
float scl,uOfs,vOfs,xx,yy,zz,cd_u;

// p steps through 8-int triangle records. texCrd shares that layout: u values sit at p..p+2 and v
// values at p+4..p+6.
for (int p=0; p < (mesh.numPolys << 3); p += 8) {
    uvIndex = p;
    // Set link to texture+flags
    sOfs = mesh.polys[p + 3]; // Get index of surface used by this polygon
    // Slot p+3 is a surface index that equals the surface's position in surfvec.
    s = (sumeasurface)(surfvec.elementAt(sOfs)); 
    
    // Packs the flag word: surface type in the low bits, texCacheOfs from bit 12 and envMap from
    // bit 22. splitPolygon tests bit 0 for texturing and mask 0xe0 for normal data.
    mesh.polys[p + 7]=
          s.surfType + 
        (s.texCacheOfs << 12) +
        (s.envMap << 22);
    
        // The surface colour, converted by the renderer, is split into its low and high 16 bits in
        // the first two u slots. For mapType 0 these survive and are what splitPolygon copies for
        // untextured triangles.
        colorTex=render.int2tex(s.rgb);
        mesh.texCrd[uvIndex]=(colorTex & 0x0000FFFF);
        mesh.texCrd[uvIndex+1]=(colorTex & 0xFFFF0000) >> 16;
        // Default is one whole 256 texel texture with no tile offset.
        scl=256;
        uOfs=0;
        vOfs=0;
       
        // Sub-texture tiles: 2x2, 4x4 or 8x8 parts of the texture
        if ((s.texMap & 0x300)==256) { scl=128;uOfs=(((s.texMap & 1)))*128;vOfs=(((s.texMap & 3) >> 1))*128; }
        // Bits 8-9 of texMap select a tile grid and the low bits the tile. For example texMap
        // 0x103 masks to 256, giving scl 128, uOfs (0x103 & 1)*128 = 128 and vOfs ((0x103 & 3) >>
        // 1)*128 = 128, the lower right quarter. With 512 or 768 the grid is 4x4 of 64 or 8x8 of
        // 32.
        if ((s.texMap & 0x300)==512) { scl=64;uOfs=(((s.texMap & 3)))*64; vOfs=(((s.texMap & 15) >> 2))*64; }
        if ((s.texMap & 0x300)==768) { scl=32;uOfs=(((s.texMap & 7)))*32; vOfs=(((s.texMap & 63) >> 3))*32; }
      

        // --- TEXTURE MAPPING ---     
        float ss=s.uSize,st=s.vSize;
// Projection centre and plane size come from the surface; they were read from the file as plWo,
// plHo, plWw and plHh.
final float um=s.uCenter,vm=s.vCenter;
rotMat=s.rot;


            // Each of the three vertices gets one u and one v.
            for (int v1=0;v1<3;v1++) {
                  // Point offsets are already index times three, so they address the points array
                  // directly.
                  vIndex=mesh.polys[p + v1];
                // Variables for texture/env rotation
                xx = mesh.points[vIndex++];
                yy = mesh.points[vIndex++];
                zz = mesh.points[vIndex];

                    // Calc mapped-texture offset
                  if (s.mapType == 2) {  // Planar (X/Z)
                      // The point is made relative to the projection centre before rotating. cd_u
                      // keeps the original x so both rotated axes use unrotated inputs.
                      xx -= um;zz -= vm;
                      if (rotMat != null) {
                                 cd_u = xx;
                                 xx = cd_u * rotMat.m00 + yy * rotMat.m01 + zz * rotMat.m02;
                                 zz = cd_u * rotMat.m20 + yy * rotMat.m21 + zz * rotMat.m22;
                      }
                      // Coordinates are stored times 256. With scl 256 and no tile offset, a point
                      // at the centre gives u = 256*128 = 32768, and a point at +ss/2 gives 65536.
                      // The v axis is negated.
                      mesh.texCrd[uvIndex]=256*(uOfs+scl*( 0.5f+( xx/ss)));
                      mesh.texCrd[uvIndex + 4]=256*(vOfs+scl*(0.5f+(-zz/st)));   
                  }
                  
                  if (s.mapType == 1) {  // Planar (Z/Y)
                      zz -= um; yy-=vm;
                      if (rotMat != null) {
                                 cd_u = zz;
                                 // cd_u holds the original z, so the y row sees the unrotated z
                                 // even though zz was overwritten a line above.
                                 zz = xx * rotMat.m20 + yy * rotMat.m21 + zz * rotMat.m22;
                                 yy = xx * rotMat.m10 + yy * rotMat.m11 + cd_u * rotMat.m12;
                      }
                      mesh.texCrd[uvIndex]=256*(uOfs+scl*( 0.5f+( zz/ss)));
                      mesh.texCrd[uvIndex + 4]=256*(vOfs+scl*(0.5f+(-yy/st)));   
                  }
                  
                  if (s.mapType == 3) { // Planar (X/Y)
                            xx -= um; yy -= vm;
                            if (rotMat != null) {
                                 cd_u = xx;
                                 xx = cd_u * rotMat.m00 + yy * rotMat.m01 + zz * rotMat.m02;
                                 yy = cd_u * rotMat.m10 + yy * rotMat.m11 + zz * rotMat.m12;
                            }      
                       mesh.texCrd[uvIndex]=256*(uOfs+scl*( 0.5f+( xx/ss)));
                       mesh.texCrd[uvIndex + 4]=256*(vOfs+scl*(0.5f+(-yy/st)));    
                  }
                   
                  // UV mapping consumes the next two polyMap values per vertex with a counter
                  // shared across the whole mesh. The loaded polyMap must therefore list 6 floats
                  // for each mapType 4 triangle, in triangle order.
                  if (s.mapType == 4) { // UV Mapping
                      mesh.texCrd[uvIndex]=256*(uOfs+scl*( (mesh.polyMap[i++])));
                      mesh.texCrd[uvIndex + 4]=256*(vOfs+scl*((mesh.polyMap[i++])));  
                  }
                  
                       // Advances to the next vertex's u slot; its v slot is 4 further on.
                       uvIndex++;
            } // For (texcrd)
           
} // for (i->mesh)

   } // remapTextures


    private void remapNormals(sumeamesh mesh) {
        // ----------------------------- Remap Normals
        svertex spv[] = new svertex[mesh.numPoints];
        vector v;
        // One svertex per mesh point collects the offsets of every triangle that uses that point.
        for (int p = 0; p < mesh.numPoints; p++) {
            spv[p] = new svertex();
        }

        // Face normals are indexed by triangle number, that is record offset divided by 8.
        vector normals[] = new vector[mesh.numPolys];
        int bp;
        int p = 0;
        int npolys = 0;
        int pp1, pp2, pp3;

        // --- Create face normals and register faces per vertex
        for (p = 0; p < (mesh.numPolys << 3); p += 8) {
            // Point offsets divided by 3 give the point index used for spv.
            pp1 = mesh.polys[p];
            pp2 = mesh.polys[p + 1];
            pp3 = mesh.polys[p + 2];
            normals[npolys++] = mesh.getNormal(pp1, pp2, pp3);
            // A triangle using the same point twice registers its offset twice for that point.
            spv[pp1 / 3].addOfs(p);
            spv[pp2 / 3].addOfs(p);
            spv[pp3 / 3].addOfs(p);
        }

        // --- Optimize normal table
        Object hashval;
        sumeasurface s;
        // Maps the integer key from getInt() to a slot in v_final_normals, so normals with equal
        // keys share one entry across the mesh.
        Hashtable ht = new Hashtable();
        Vector v_final_normals = new Vector();

        // Bits 4-7 of the surface type select shading: 16 uses the face normal at all three
        // vertices, 32 and 64 average neighbouring face normals. Triangles with any other value
        // keep their normal offsets unchanged.
        int smoothbits = 0;
        int np = 0;

        for (p = 0; p < (mesh.numPolys << 3); p += 8) {

            // --- Per-Vertex normals
            v = normals[(int) (p >> 3)]; // face normal
            // First check which smooth bits are set
            s = (sumeasurface) (surfvec.elementAt(mesh.polys[p + 3])); // Surface of this face
            smoothbits = (s.surfType & 240);

            if (smoothbits == 16) // Flat: same normal for each vertex
            {
                // hashtable
                hashval = new Integer(v.getInt());
                // Normal offsets are stored as slot times 3 so they address x,y,z triples directly
                // in mesh.normals and later in normalZUV.
                if (!ht.containsKey(hashval)) {
                    // Add to hashtable
                    np = v_final_normals.size(); // Get normal pointer
                    ht.put(hashval, new Integer(np));
                    v_final_normals.addElement(v);
                    mesh.polys[p + 4] = np * 3;
                    mesh.polys[p + 5] = np * 3;
                    mesh.polys[p + 6] = np * 3;
                } else {
                    // Find normal from hashtable
                    np = ((Integer) ht.get(hashval)).intValue();
                    mesh.polys[p + 4] = np * 3;
                    mesh.polys[p + 5] = np * 3;
                    mesh.polys[p + 6] = np * 3;
                }

            }

            // --- Smooth normal
            if (smoothbits == 32 || smoothbits == 64) { // Add smooth
                                                        // normal for each
                                                        // vertex

            for (int v1 = 0; v1 < 3; v1++) { // For each vertex in face

                    // bp is first a point offset, then is reused below for neighbouring triangle
                    // offsets.
                    bp = mesh.polys[p + v1];
                    svertex sv = spv[bp / 3];
                    // Starts the sum with this face's own normal as a copy, so the face normal
                    // table is not modified.
                    vector norm_accum = new vector(v.x, v.y, v.z);

                        Vector vc = sv.shared; // Direct pointer
                            for (int v2 = 0; v2 < vc.size(); v2++) {
                                bp = ((Integer) vc.elementAt(v2)).intValue(); // 0,8,16,24
                                // The triangle's own entry is skipped because its normal is
                                // already in the sum.
                                if (bp != p) {
                                    // Compare angle between this and each face
                                    // normal
                                    vector vptr = normals[bp >> 3];
                                    // No match=No smooth...
                                    if (v.canSmoothWith(vptr, s.smoothAngle)) {
                                        norm_accum.add(vptr);   
                                    } 
                                }
                            }
                            
                            // Renormalised after summing, so the result is unit length however
                            // many neighbours contributed.
                            norm_accum.normalize(); // Scale back to 1...
                            // hashtable
   hashval = new Integer(norm_accum.getInt());
                        if (!ht.containsKey(hashval)) {
                            // Add to hashtable
                            np = v_final_normals.size(); // Get normal pointer
                            ht.put(hashval, new Integer(np));
                            v_final_normals.addElement(norm_accum);
                            mesh.polys[p + 4 + v1] = np * 3;

                        } else {
                            // Find normal from hashtable
                            np = ((Integer) ht.get(hashval)).intValue();
                            mesh.polys[p + 4 + v1] = np * 3;
                        } 

            } // for (vert in poly)
            
            // Scan through polygon :
            if (smoothbits==32) { // Compare normals
                // For mode 32 only, a triangle whose three vertex normals resolved to the same
                // slot is switched to flat shading by replacing bits 4-7 of its flag word with 16.
                if ( (mesh.polys[p+4]==mesh.polys[p+5]) &&
                     (mesh.polys[p+4]==mesh.polys[p+6]) ) { // All vertex normals equal: shade flat
                     mesh.polys[p + 7] = (mesh.polys[p + 7] & ~240) | 16;
                } 
            }
         
       } // Per vertex normals

    } // for (poly)

    System.out.println("Final normals after remap : "+v_final_normals.size());
    // Create final mesh normal table
    mesh.numNormals = v_final_normals.size();

    // A mesh whose triangles all fall outside modes 16, 32 and 64 gets no normal table and a null
    // normals array.
    if (mesh.numNormals > 0) {
        int n = 0;
        mesh.normals = new float[mesh.numNormals * 3];
        for (p = 0; p < mesh.numNormals; p++) {
            v = (vector) (v_final_normals.elementAt(p));
            // Unit normals are stored scaled by 32000. renderObjects turns their dot products into
            // values around 32768 that stay inside a 16-bit range.
            mesh.normals[n++] = v.x * 32000;
            mesh.normals[n++] = v.y * 32000;
            mesh.normals[n++] = v.z * 32000;

        }
    } else {
        mesh.normals = null;
    }

    // Only the local tables are cleared; the vector objects now referenced from the mesh are not
    // affected.
    v_final_normals.removeAllElements();
    ht.clear();

} // remapNormals

// ------------------------------------------------------------------------------
/**
 * Loads mesh from an object file
 */
public sumeamesh loadMesh(InputStream is) {

    // Reads a binary object stream, registers its surfaces and textures with this engine and
    // builds a remapped mesh. Returns null on a version mismatch or on any exception, after
    // closing the stream.
    Vector textureNames,envmapNames,surfaceNames,newSurfaceNames;
    DataInputStream dis;
    String name;
    float[] rotations;
    Image img;
    sumeamesh mesh;
    sumeasurface s;

    int s_type,s_texIndex,s_envIndex,s_mapType;
    float s_smoothAngle;
    int s_rgb,s_specular,s_transparency;

    // Mapping params
    float plWo,plHo,plWw,plHh;

    // Declarations for reading in data
    int ipt,ipf,ptc,s_version;
    // Set when any surface in the file has a positive transparency, including surfaces skipped as
    // already registered; it is copied to the mesh at the end.
    boolean hasTransparent=false;

    try {
        dis = new DataInputStream(is);
        
        s_version = dis.readShort();
        // Header layout: version short, texture count short with UTF names, env map count short
        // with UTF names, then the surface records.
        if (s_version == SE_VERSIONINFO) {
            int numTextures = dis.readShort();
            System.out.println("Textures : " + numTextures);
            textureNames = new Vector();
            for (ipf = 0; ipf < numTextures; ipf++) {
                textureNames.addElement(dis.readUTF());
            }

            int numEnvMaps = dis.readShort();
            System.out.println("EnvMaps : " + numEnvMaps);
            envmapNames = new Vector();
            for (ipf = 0; ipf < numEnvMaps; ipf++) {
                envmapNames.addElement(dis.readUTF());
            }

            // -- Loop and fill surfaces
            int numSurfaces = dis.readShort();
            System.out.println("Surfaces : " + numSurfaces);
            surfaceNames = new Vector();
            newSurfaceNames = new Vector();

            // Every surface record is read in full, even when its name is already registered, to
            // keep the stream position correct.
            for (ipf = 0; ipf < numSurfaces; ipf++) {
                name = dis.readUTF();
                surfaceNames.addElement(name);

                // Input variables
                s_type = dis.readInt();
                System.out.println("Surface type : "+s_type);
                s_rgb = dis.readInt();
                s_specular = dis.readShort();
                s_transparency = dis.readShort();
                if (s_transparency>0) hasTransparent=true;

                s_smoothAngle = dis.readFloat();
                System.out.println("Smooth angle : "+s_smoothAngle);
                s_texIndex = 0;
                // Type bit 0 marks a texture index in the record and bit 0x40 an env map index.
                // Both are file-local indices into the name lists read above.
                if ((s_type & 1)==1) s_texIndex = dis.readShort();
                s_envIndex = 0;
                if ((s_type & 0x40)==0x40) s_envIndex = dis.readShort();

                plWo=0;
                plHo=0;
                plWw=1;
                plHh=1;
                rotations=new float[3];

               // Types 0 and 4 carry no planar parameters; any other type reads centre, size and
               // three rotation angles.
               s_mapType = dis.readShort();
               if (s_mapType != 0 && s_mapType != 4) {
                       plWo=dis.readFloat();
                       plHo=dis.readFloat();
                       plWw=dis.readFloat();
                       plHh=dis.readFloat();
                       rotations[0]=dis.readFloat();
                       rotations[1]=dis.readFloat();
                       rotations[2]=dis.readFloat();
               }

                System.out.println(name + " - " + s_type + " - " + s_mapType
                        + " rgb " + s_rgb + " spc " + s_specular + " tp " + s_transparency);
                // surfaceNames keeps every name in file order so polygon records can refer to them
                // by position. newSurfaceNames lists only names created here, whose texture
                // indices still need translating.
                if (!surfHash.containsKey(name)) {
                     s = new sumeasurface(name, s_type, s_mapType, plWo, plHo, plWw, plHh);
                    s.setTexture(s_texIndex);
                    s.setEnv(s_envIndex);
                    s.setRGB(s_rgb);
                    // Transparency is scaled by 1/256 and specular by 1/255 before being stored on
                    // the surface.
                    s.setTransparency(s_transparency/256f);
                    s.setSpecular(s_specular/255f);
                    s.setSmoothAngle(s_smoothAngle);
                    s.setRot(rotations[0], rotations[1], rotations[2]);
                    addSurface(s);
                    newSurfaceNames.addElement(name);
                }
            }



            // Points
            int numPoints = dis.readInt();
            System.out.println("Points : " + numPoints);
            // Points are stored as flat x,y,z floats.
            float globalPts[] = new float[numPoints * 3];
            for (ipt = 0; ipt < (numPoints * 3);) {
                globalPts[ipt++] = dis.readFloat();
            }

            // Polys
            int numPolys = dis.readInt();
            System.out.println("Polys : " + numPolys);
            // With zero polygons a single record using points 0, 1 and 2 (offsets 0, 3, 6) and
            // surface index 0 is used instead.
            int globalPoly[]=new int[8];
            globalPoly[0]=0;
            globalPoly[1]=3;
            globalPoly[2]=6;
            if (numPolys>0) {
                 globalPoly = new int[numPolys * 8];
                 for (ipt = 0; ipt < (numPolys * 8);) {    // 8 elements per poly
                    // Point indices are shorts unless the point count exceeds 32767, the largest
                    // value readShort can return, in which case they are ints. Either way they are
                    // multiplied by 3 into array offsets.
                    if (numPoints>32767) {
                       globalPoly[ipt++] = dis.readInt() * 3;
                       globalPoly[ipt++] = dis.readInt() * 3;
                       globalPoly[ipt++] = dis.readInt() * 3;
                    }
                    else {
                       globalPoly[ipt++] = dis.readShort() * 3;
                       globalPoly[ipt++] = dis.readShort() * 3;
                       globalPoly[ipt++] = dis.readShort() * 3;
                    }
                    // Set surface index
                    String nm=(String) surfaceNames.elementAt(dis.readShort());
                    // Translates the file-local surface number into this engine's global surface
                    // index through the surface name. This also covers surfaces that were
                    // registered by an earlier load.
                    globalPoly[ipt++] = ((Integer)surfHash.get(nm)).intValue();
                    // Normal pointers
                    globalPoly[ipt++]=0;
                    globalPoly[ipt++]=0;
                    globalPoly[ipt++]=0;
                    // Flags
                    globalPoly[ipt++]=0;
                 }
            }
           // Float.MIN_VALUE is the smallest positive float, not a negative value.
           mesh = new sumeamesh(Float.MIN_VALUE, Float.MAX_VALUE, globalPts, globalPoly);
            
            // UVMap coords
           int numUvMap = dis.readInt();
           System.out.println("MapCrds : " + numUvMap);
           // UV data is 6 floats per UV-mapped triangle, consumed in order by remapTextures.
           if (numUvMap>0) {
               float uvmapCrds[] = new float[numUvMap * 6];
               for (ipt = 0; ipt < (numUvMap * 6);) {
                   uvmapCrds[ipt++] = dis.readFloat();
               }
               mesh.setPolyMap(uvmapCrds);
           }
           // The stream is fully read and closed before any image is loaded.
           dis.close();
           is.close();

           // Load textures after file is closed

           for (ipf = 0; ipf < textureNames.size(); ipf++) {
                   // Names already in textureHash reuse their renderer index, so a texture shared
                   // by several meshes is loaded only once.
                   name = (String) textureNames.elementAt(ipf);
                   if (!textureHash.containsKey(name)) {
                       img = loadTextureImage(name);
                       ptc=render.addTexture(img);
                       textureHash.put(name,new Integer(ptc));  // Add LUT
                   }
           }

           // Env maps follow the same rule, with their own table and renderer list.
           for (ipf = 0; ipf < envmapNames.size(); ipf++) {
                   name = (String) envmapNames.elementAt(ipf);
                   if (!envHash.containsKey(name)) {
                       img = loadTextureImage(name);
                       ptc=render.addEnvMap(img);
                       envHash.put(name,new Integer(ptc));  // Add LUT
                   }
           }

           // Fix new surface texture indexes based on loaded textures
           for (ipt=0; ipt < newSurfaceNames.size(); ipt++) {
               // Only surfaces created by this load are translated; surfaces registered earlier
               // already hold renderer indices.
               s=getSurface((String)(newSurfaceNames.elementAt(ipt)));

               // texMap is treated as an index into this file's texture name list, then replaced
               // by the renderer index stored under that name. With no textures in the file the
               // value is kept as it is.
               ptc=s.texMap;
               if (textureNames.size()>0) {
                   name = (String) textureNames.elementAt(ptc); // String pointer
                   ptc= ((Integer)(textureHash.get(name))).intValue();
               }
               s.setTexture(ptc);

               ptc=s.envMap;
               if (envmapNames.size()>0) {
                   name = (String) envmapNames.elementAt(ptc); // String pointer
                   ptc= ((Integer)(envHash.get(name))).intValue();
               }
               s.setEnv(ptc);
           }

           // Remapping needs the final renderer indices, so it runs only after textures are loaded
           // and surface indices are fixed.
           remapMesh(mesh);   // Remap normals & UV-coords...
           mesh.hasTransparent=hasTransparent;
           System.out.println(hasTransparent);
           return mesh;
        } else {
            dis.close();
            is.close();
            System.out
                    .println("Object / version mismatch. Engine is "
                            + SE_VERSIONINFO + " object is " + s_version);
            return null;
        }

    } catch (Exception e) {
        // Any read or parse failure, including a bad surface or name index, ends here; the stream
        // is closed and null is returned.
        try {
            is.close();
        } catch (Exception e2) {
        }
        e.printStackTrace();
        return null;
    }
} // loadMesh

/**
 * Reads a properties file listing LOD meshes and loads each one with loadMesh. Returns null if the
 * properties fail to load, a key is missing or malformed, or any mesh fails; meshes already loaded
 * are then discarded.
 */
public sumeamesh[] loadLOD(InputStream is) {

    Properties lodProp = null;
    InputStream fis = null;
    int meshCount, i;
    String meshName, prop, min, max;
    sumeamesh meshes[];

    try {
        lodProp = new Properties();
        lodProp.load(is);
        is.close();
        is = null;
    } catch (Exception e) {
        try {
            if (is != null)
                is.close();
        } catch (Exception e2) {
        }
        System.out.println("Error loading .LOD file : ");
        e.printStackTrace();
        return null;
    }

    // Parse LOD file
    if (lodProp != null) {
        // Expected keys: mesh.count, then mesh1.name, mesh1.min, mesh1.max and so on, numbered
        // from 1.
        prop = lodProp.getProperty("mesh.count");
        System.out.println("LOD count : " + prop);
        try {
            meshCount = Integer.parseInt(prop);
            meshes = new sumeamesh[meshCount];
            for (i = 0; i < meshCount; i++) {
                prop = "mesh" + (i + 1);
                meshName = lodProp.getProperty(prop + ".name");
                min = lodProp.getProperty(prop + ".min");
                max = lodProp.getProperty(prop + ".max");
                System.out.println("Mesh " + meshName + " min: " + min
                        + " max: " + max);
                // Now load mesh
                if (pa != null) {
                    // With an applet the mesh name is resolved against the code base as a URL;
                    // otherwise it is opened as a local file.
                    fis = (new URL(pa.getCodeBase(), meshName))
                            .openStream();
                } else {
                    fis = new FileInputStream(meshName);
                }
                meshes[i] = loadMesh(fis);
                if (meshes[i]==null) {
                    System.out.println("Error loading LOD mesh "+meshName);
                    return null;
                }
                // Distances must be integers in the file. They become the half-open depth range
                // [min, max) that renderObjects compares with an object's origin depth.
                float fmin = Integer.parseInt(min);
                float fmax = Integer.parseInt(max);
                meshes[i].setDist(fmin, fmax);
            }
            return meshes;
        } catch (Exception e) {
            System.out.println("Error loading LOD data!");
            e.printStackTrace();
            return null;
        }
    } else {
        return null;
    }
}

    // == RENDERING ==

    private float abs(float v) {
        // Local absolute value for floats, used in the culling tests.
        return v >= 0 ? v : -v;
    }

    /**
     * Recomputes a node's RTmatrix after its parent, and target if any, have been brought up to
     * date. Recursion makes the ordering correct whatever order the nodes are passed in.
     */
    private void transformNode(sumeanode n) {
        float[] v, v2, up;

        // A valid node without a target is skipped. A node with a target is recomputed on every
        // call because its target may have moved.
        if ((!n.invalid) && (n.target == null))
            return; // No need to get recalculated
        if (n.parent != null) {
            transformNode(n.parent);
            // The world matrix is the parent's world matrix times the node's local matrix.
            n.RTmatrix = matrix3x4.mul3x4(n.parent.RTmatrix, n.matrix);
        }
        // The look-at matrix built from the target replaces any parent-composed matrix computed
        // above.
        if (n.target != null) { // If it has target, then it's LATEST
            transformNode(n.target);
            v = n.getPos();
            v2 = n.target.getPos();
            up = new float[3];
            // With a parent, the up vector is the parent's world Y column; without one it is (0,
            // -1, 0).
            if (n.parent != null) { // (Target)
                up[0] = n.parent.RTmatrix.m01;
                up[1] = n.parent.RTmatrix.m11;
                up[2] = n.parent.RTmatrix.m21;
            } else {
                up[1] = -1; // (Normal)
            }
            n.RTmatrix = new matrix3x4(v, v2, up);
        }
        // Marked valid only after the matrix is rebuilt, so the next call skips it unless
        // something sets invalid again.
        n.invalid = false;
    }

    /**
     * Render objects to the current render target. Call this method whenever
     * you want to redraw the screen.
     */
    public void renderObjects(sumeacamera cam, sumeaobject objects[], int flags) {

        // Draws one frame's objects. Root objects are culled from their position and matrix, child
        // objects after transformNode. Visible ones are optionally depth sorted, occlusion tested,
        // assigned a LOD mesh and light, projected, near-clipped and sent to the renderer. Flag
        // bit 4 enables the presort; the flags are not otherwise read here.
        float[] pos;
        int i, k, k2, vc, offs, mtpc;
        sumeaobject obj;
        sumeamesh mesh;
        float r, r1, px, py, pz, px2, py2, pz2, sx, sy;
        float mc0, mc1, mx;
        float nx, ny, nz;
        boolean vis, visNode;
        matrix3x4 RTmatrix, ccm;

        // Check camera
        if (objects.length == 0)
            return; // no objects
        // Both early returns happen before the camera matrices and focal lengths are updated.
        if (cam == null)
            return; // no camera

        // Transform cameras (+ parents) for consistency
        transformNode(cam);

        // Camera setup
        fov = (float) (xsize / Math.tan(cam.hFov / 2));
        // Focal lengths are pixels per unit depth. For a 640 pixel width and a 90 degree hFov,
        // tan(45 degrees) = 1 gives 640/2 = 320, so x = z lands on the screen edge. The y value is
        // negated because screen y grows downward.
        fovY = (float) (-ysize / Math.tan(cam.vFov / 2)); // Negative because of
                                                          // +y
        fov /= 2;
        fovY /= 2;

        nearClip = cam.nearClip;
        farClip = cam.farClip;

        // vrx equals tan(hFov/2) and vrxm equals 1/cos(hFov/2). For hFov 90 degrees these are 1
        // and about 1.414.
        vrx = xmid / fov; // virtual x-y to zero distance
        vry = ymid / -fovY;
        vrxm = (float) (1 / Math.cos(Math.atan(vrx))); // Corner distance extend
        vrym = (float) (1 / Math.cos(Math.atan(vry))); // Corner distance extend
        // Used by clipCrd1 and clipCrd2, which project vertices placed exactly on the near plane.
        fovPnc=fov/nearClip;
    fovYPnc=fovY/nearClip;
          
        int ofs[];
        // Collects indices of objects with a parent so they are handled after all root objects.
        ofs = new int[objects.length];

        // Get camera RTmatrix
        RTmatrix = cam.RTmatrix;

        k2 = 0;
        int visc = 0;

        // ************************************
        // FIRST PASS LOOP [world to camera]
        // ************************************

        // Create openGL style camera transform matrix
        matrix3x4 invcam = matrix3x4.inv3x4(RTmatrix);

        // The inverse camera matrix is unpacked into locals to transform object origins without
        // creating objects; the same locals are later reused for each object's own matrix.
        float m00=invcam.m00, m01=invcam.m01, m02=invcam.m02, m03=invcam.m03;
        float m10=invcam.m10, m11=invcam.m11, m12=invcam.m12, m13=invcam.m13;
        float m20=invcam.m20, m21=invcam.m21, m22=invcam.m22, m23=invcam.m23;

        for (i = 0; i < objects.length; i++) {
            obj = objects[i];
            // Root objects are culled from getPos and their local matrix without calling
            // transformNode; their ocm is built only when they pass.
            if (obj.parent == null) {
                pos = obj.getPos();
                px = pos[0];
                py = pos[1];
                pz = pos[2];

                r1 = obj.bRadius; // World radius
                // Only |x| is kept because the frustum is symmetric left to right.
                px2 = abs((px * m00 + py * m01 + pz * m02) + m03);
                // | We inline the RTMatrix.scalarmult method here to avoid object creation
                py2 = (px * m10 + py * m11 + pz * m12) + m13;
                pz2 = (px * m20 + py * m21 + pz * m22) + m23;

                // A sphere passes a side plane when |x| - vrx*z < r*vrxm. With vrx 1 and vrxm
                // 1.414, a sphere at x 12, z 10, radius 2 gives 2 < 2.83 and passes.
                vis = px2 - vrx * pz2 < r1 * vrxm;
                visNode = vis;
                vis = abs(py2) - vry * pz2 < r1 * vrym;
                visNode &= vis;
                // The sphere must reach in front of the near plane, that is z > nearClip - r.
                if (pz2 > nearClip - r1)
                    visNode &= true;
                else
                    visNode = false;
                // Depth is reduced to the sphere's nearest point; this value is tested against
                // farClip and used as the sort key.
                pz2 -= r1; // closest point ...
                if (pz2 < farClip)
                    visNode &= true;
                else
                    visNode = false;
                if (visNode) {
                   obj.ocm = matrix3x4.mul3x4(invcam,obj.matrix); // Object-to-camera matrix
                   obj.nz = pz2;
                   // Transparent objects get 1000000000 minus their depth, which places them in a
                   // separate key range above opaque objects with their depth order reversed.
                   s_dis[visc] = obj.hasTransparent ? 1000000000 - (int) pz2 : (int)pz2; // Visible (sorted descending z)
                   s_ofs[visc++] = i; // stuff original object index here
                }
            } else
                ofs[k2++] = i;
        }

        // Collect objects with a parent
        k = 0;
        // Child objects are tested the same way but need transformNode first, and their position
        // comes from the ocm translation column.
        while (k < k2) {
            i = ofs[k++];
            obj = objects[i];
            transformNode(obj); // Make sure position is updated

            pos = obj.getPos();
            px = pos[0];
            py = pos[1];
            pz = pos[2];
            r1 = obj.bRadius;

            // ocm is computed before the visibility test here, so hidden child objects also get
            // their matrix updated.
            obj.ocm = matrix3x4.mul3x4(invcam,obj.RTmatrix); // Object-to-camera matrix
            px2 = abs(obj.ocm.m03);
            py2 = obj.ocm.m13;
            pz2 = obj.ocm.m23;

            vis = px2 - vrx * pz2 < r1 * vrxm;
            visNode = vis;
            vis = abs(py2) - vry * pz2 < r1 * vrym;
            visNode &= vis;
            if (pz2 > nearClip - r1)
                visNode &= true;
            else
                visNode = false;
            pz2 -= r1; // closest point ...
            if (pz2 < farClip)
                visNode &= true;
            else
                visNode = false;
            if (visNode) {
                obj.nz = pz2;
                s_dis[visc] = obj.hasTransparent ? 1000000000 - (int) pz2 : (int)pz2;
                s_ofs[visc++] = i; // stuff original object index here
            }
        }

        // Without flag bit 4, objects are drawn in the order they passed culling.
        if ((flags & 4) == 4) { // Z presort
            sumeautil.sortFB(s_dis, s_ofs, visc);
        }

        sumealight matLight;

        // Do primary transformation
        mesh = null;

        for (k = 0; k < visc; k++) {
            i = s_ofs[k];
            obj = objects[i];

            // Reset main matrix components to be used for transformations
            ccm=obj.ocm;
            // The locals now hold the object-to-camera matrix, used for box corners and for mesh
            // points.
            m00=ccm.m00; m01=ccm.m01; m02=ccm.m02; m03=ccm.m03;
            m10=ccm.m10; m11=ccm.m11; m12=ccm.m12; m13=ccm.m13;
            m20=ccm.m20; m21=ccm.m21; m22=ccm.m22; m23=ccm.m23;

            // Camera-space depth of the object's origin; it also selects the LOD mesh.
            px2 = obj.ocm.m23 ; // Depth of object origin

            // Objects without ent skip the occlusion test and are always drawn once they pass
            // culling.
            vis = true;
            if (obj.ent) {
                // Boxes project all 8 corners and ask the renderer whether the screen rectangle is
                // occluded.
                if ((obj.box) && (obj.nz > 0)) {
                    // --- BOXES ---
                    // Get screen bounds
                    mc0 = Float.MAX_VALUE; // min X
                    // Tracks the screen rectangle and the nearest corner depth of the projected
                    // bounding box.
                    mc1 = Float.MAX_VALUE; // min Y
                    r = Float.MAX_VALUE; // min Z
                    mx = -Float.MAX_VALUE; // max X
                    r1 = -Float.MAX_VALUE; // max Y

                    float[] cBox;
                    cBox = obj.bBox;
                    offs = 0;
                    // bBox holds 8 corners of 3 floats each.
                    while (offs < 24) { // 8 x 3 coordinates per point
                        px = cBox[offs++];
                        py = cBox[offs++];
                        pz = cBox[offs++];
                        // Transform to camera space and get depth
                        pz2 = px * m20 + py * m21 + pz * m22 + m23;
                        // The nearest corner depth is what the renderer's isHidden test receives.
                        if (pz2<r) r=pz2; // Z clip
                        // Each corner is projected with the same divide used for mesh points.
                        sx = (px * m00 + py * m01 + pz * m02 + m03) * fov / pz2 + xmid;
                        if (sx<mc0) mc0=sx;
                        if (sx>mx) mx=sx;
                        sy = (px * m10 + py * m11 + pz * m12 + m13) * fovY / pz2 + ymid;
                        if (sy<mc1) mc1=sy;
                        if (sy>r1) r1=sy;
                    }

                    // Hidden objects skip mesh selection and all geometry work.
                    vis = !render.isHidden(mc0, mc1, mx, r1,r);
                } else if (px2 > 0) {
                    // --- NORMAL ---
                    px = m03 * fov / px2 + xmid;
                    // Without a box, a screen square of half size radius*fov/depth around the
                    // projected origin is tested instead.
                    py = m13 * fovY / px2 + ymid;
                    r1 = obj.bRadius * fov / px2;
                    vis = !render.isHidden(px - r1, py - r1, px + r1,
                            py + r1, obj.nz);
                }
            }

            if (vis) {
                // When displayMesh is -1 the first mesh whose [minDist, maxDist) holds the origin
                // depth is chosen. If none matches, the loop ends on the last mesh.
                if (obj.displayMesh == -1) {
                    // Find suitable mesh (LOD)
                    for (k2 = 0; k2 < obj.meshes.length; k2++) {
                        mesh = obj.meshes[k2];
                        if ((px2 >= mesh.minDist) && (px2 < mesh.maxDist))
                            break;
                    }
                } else {
                    mesh = obj.meshes[obj.displayMesh];
                }

                matrix3x3 mC2O;
                // A target light gives a light-to-object matrix; otherwise the camera light and
                // the object-to-camera rotation are used.
                matLight = obj.targetLight;
                if (matLight != null) {
                    // Recalculate normal matrix for light
                    transformNode(matLight);
                    // The matrix built from the light position toward the object is multiplied by
                    // the object's world matrix.
                    matrix3x4 neM = obj.RTmatrix;
                    // Create target matrix
                    mC2O = matrix3x3.mul3x3(new matrix3x3(matLight.getPos(),
                            obj.getPos()), neM);
                } else {
                    // Objects without a target light share cameraLight.
                    matLight = cameraLight;
                    mC2O = obj.ocm;
                }

                // --- Shade environment mapped polygons (use direct vectors !)
                // - Calculate z/uv for each normal
                float l00=mC2O.m00, l01=mC2O.m01, l02=mC2O.m02;
                float l10=mC2O.m10, l11=mC2O.m11, l12=mC2O.m12;
                float l20=mC2O.m20, l21=mC2O.m21, l22=mC2O.m22;

                float[] normals = mesh.normals;
                // Each mesh normal (scaled by 32000) is rotated into light space and stored as a
                // z,u,v triple centred on 32768. When the 3x3 part is a pure rotation, every value
                // stays within 32768 plus or minus 32000. Triples share the normal offsets held in
                // polys slots 4-6.
                mtpc=mesh.numNormals * 3;
                int pc=0;
                for (k2 = 0; k2 < mtpc;) {
                     nx=normals[k2++];
                     ny=normals[k2++];
                     nz=normals[k2++];
                     // Calculate (+Z +UV)
                     normalZUV[pc++]=32768-(nx*l20+ny*l21+nz*l22);
                     // u rises with the normal's first rotated axis, while z and v are inverted
                     // around 32768.
                     normalZUV[pc++]=32768+(nx*l00+ny*l01+nz*l02);
                     normalZUV[pc++]=32768-(nx*l10+ny*l11+nz*l12);
                }

                // vc counts points behind the near plane. The existing remark says the opposite:
                // points in front are not counted.
                vc = 0; // Points in front of the near plane are not counted
                normals = mesh.points;
                mtpc=mesh.numPoints * 3;

                for (k2 = 0; k2 < mtpc;)  {    
                     nx = normals[k2];
                     ny = normals[k2+1];
                     nz = normals[k2+2];
                     // Camera-space depth of the point; it is stored whether or not the point is
                     // projected.
                     px2=nx*m20+ny*m21+nz*m22+m23;
                     // projized keeps y, x and depth per point, at the point's own offset, so
                     // triangle point offsets index it directly.
                     if (px2>=nearClip) {
                         projized[k2++]=(nx*m10+ny*m11+nz*m12+m13)*fovY/px2+ymid;
                         projized[k2++]=(nx*m00+ny*m01+nz*m02+m03)*fov/px2+xmid;
                     }
                     else {
                         // Points behind the near plane keep stale screen x,y values; only their
                         // depth is updated. Triangles that use them are split rather than drawn
                         // directly.
                         k2+=2;
                         vc++;
                     }
                     // Depth is stored for every point because the clipping code below reads it at
                     // offset + 2.
                     projized[k2++] = px2;
                }

                k2 = 0;
                // End of the triangle records, numPolys times 8.
                int prc = mesh.numPolys << 3;
                int[] polys = mesh.polys;

    cPolyCnt = 0; // Clipped polys (start filling from zero)
    mPolyCnt = 0; // Unclipped mesh polys
    int pm;
    int t1,t2,t3;
    // The splitting path runs only when at least one point is behind the near plane; otherwise
    // every triangle is drawn unchanged.
    if (vc > 0) { // Part of mesh is behind the near plane
                     // Every point behind the near plane means nothing can be drawn, so the object
                     // is skipped.
                     if (vc == mesh.numPoints)
                         continue;
                     // --- CLIP ---
                     // Polygon clipping against the near plane
                     // This version uses 0-1-2 as pointer layout
                     resetSplitter(mesh);
                     while (k2 < prc) {
                         t1 = polys[k2];
                         t2 = polys[k2 + 1];
                         t3 = polys[k2 + 2];
                         // - point visibility
                         pm = projized[t1 + 2] < nearClip ? 1 : 0;
                         // pm sets bit 0, 1 or 2 when vertex 0, 1 or 2 is behind the plane. For
                         // example vertices 1 and 2 behind give 6.
                         pm += projized[t2 + 2] < nearClip ? 2 : 0;
                         pm += projized[t3 + 2] < nearClip ? 4 : 0;
                         // A fully visible triangle is drawn from the mesh arrays by its record
                         // offset.
                         if (pm == 0) { // all in
                             meshPolys[mPolyCnt] = k2;
                             mPolyCnt++;
                         } else if (pm < 7) // Split poly
                            splitPolygon(ccm,pm,k2);
                         // pm 7 (all three behind) falls through and the triangle is dropped.
                         k2 += 8;
                     } // (poly)

                 } else { // -- All points in...
                     // Just assign all polygons...
                     while (k2 < prc) {
                             meshPolys[mPolyCnt] = k2;
                             mPolyCnt++;
                             k2 += 8;
                     }
                 } // else (big mesh clipping code)


                 // Split triangles are drawn first, from cPolys, cTexCrd and the extended projized
                 // and normalZUV entries.
                 if (cPolyCnt>0)
                    render.renderPolygons(cPolyCnt, projized, cPolys, cTexCrd, null,
                                    normalZUV, clipPolys, matLight, obj.flags);

                 // Unsplit triangles are drawn from the mesh's own polys and texCrd through the
                 // meshPolys offsets.
                 if (mPolyCnt>0)
                     render.renderPolygons(mPolyCnt, projized, mesh.polys, mesh.texCrd, null,
                                    normalZUV, meshPolys, matLight, obj.flags);

            }

         } // For (objects)

    } // renderObjects


/**
 * Called before rendering a frame.
 */
public void preRender(int flags) {
 // Forwards the frame's flags to the renderer before any renderObjects call.
 render.preRender(flags);
}

/**
 * Called after rendering a frame.
 */
public void postRender(int flags) {
        // Forwards the frame's flags to the renderer after the frame's objects have been drawn.
        render.postRender(flags);
}

/**
 * Prepares the split cursors for one object.
 */
private void resetSplitter(sumeamesh mesh) {
    sPoints=mesh.points;
    sPolys=mesh.polys;
    sTex=mesh.texCrd;

    // The cPolys and cTexCrd cursor restarts at 0 because cPolyCnt is reset to 0 for each object.
    pOffs=0;
    // New clipped vertices go after the mesh's own projected points, so original point offsets
    // stay valid.
    prOffs=mesh.numPoints*3;
    // Interpolated z/u/v triples go after the mesh's own normal triples in normalZUV.
    uvOffs=mesh.numNormals*3;
}

/**
 * Splits triangle p against the near plane following the behind-vertex bit mask. One vertex behind
 * (1, 2, 4) leaves a quad drawn as two triangles; two behind (3, 5, 6) leaves one triangle. Each
 * call places two new vertices at prOffs and prOffs+3 in projized. It fills their texture values
 * at pOffs before addPoly advances pOffs, and for shaded triangles appends two z/u/v triples.
 */
private void splitPolygon(matrix3x4 ocm,int clipPattern, int p) {
float du1,dv1;
int t1,t2,t3,s,sl1,sl2,sl3,fl,zuv;
float r1,r2,rX1,rX2,rX3,rY1,rY2,rY3;
float zx0,zy0,zz0,d0;
float zx1,zy1,zz1,d1;
float zx2,zy2,zz2,d2;
boolean tex,sh4;
float u0,v0,u1,v1,u2,v2;     // For updating texcrd
float nx0,ny0,nz0;           // Vertex 0 z/uv
float nx1,ny1,nz1;           // Vertex 1 z/uv
float nx2,ny2,nz2;           // Vertex 2 z/uv

                    // Get texture planes from original poly
                    t1 = sPolys[p]; // p0
                    t2 = sPolys[p + 1]; // p1
                    t3 = sPolys[p + 2]; // p2
                    s = sPolys[p + 3]; // surface index
                    sl1 = sPolys[p + 4]; // t0
                    sl2 = sPolys[p + 5]; // t1
                    sl3 = sPolys[p + 6]; // t2
                    fl = sPolys[p + 7]; // flags

                    // Calculate zx,zy clip positions from source
                    // Original untransformed points
                    zx0 = sPoints[t1]; // X
                    zy0 = sPoints[t1 + 1]; // Y
                    zz0 = sPoints[t1 + 2]; // Z
                    // Camera-space x and y are recomputed from the original point, because the
                    // stored projized values of points behind the plane are not valid. New
                    // vertices must be interpolated before projection.
                    rX1=zx0*ocm.m00+zy0*ocm.m01+zz0*ocm.m02+ocm.m03;
                    rY1=zx0*ocm.m10+zy0*ocm.m11+zz0*ocm.m12+ocm.m13;
                    // Depth comes from projized, which renderObjects filled for every point.
                    d0=projized[t1+2];// Z depth from cache

                    zx1 = sPoints[t2]; // X
                    zy1 = sPoints[t2 + 1]; // Y
                    zz1 = sPoints[t2 + 2]; // Z
                    rX2=zx1*ocm.m00+zy1*ocm.m01+zz1*ocm.m02+ocm.m03;
                    rY2=zx1*ocm.m10+zy1*ocm.m11+zz1*ocm.m12+ocm.m13;
                    d1=projized[t2+2];// Z depth from cache

                    zx2 = sPoints[t3]; // X
                    zy2 = sPoints[t3 + 1]; // Y
                    zz2 = sPoints[t3 + 2]; // Z
                    rX3=zx2*ocm.m00+zy2*ocm.m01+zz2*ocm.m02+ocm.m03;
                    rY3=zx2*ocm.m10+zy2*ocm.m11+zz2*ocm.m12+ocm.m13;
                    d2=projized[t3+2];// Z depth from cache

                    u0=0; v0=0; u1=0; v1=0; u2=0; v2=0;  // Texture coords (init workaround)
                    nx0=0; ny0=0; nz0=0; nx1=0; ny1=0; nz1=0; nx2=0; ny2=0; nz2=0;

                    // Flag bit 0 marks a textured triangle, whose u and v values sit at p..p+2 and
                    // p+4..p+6.
                    tex = (fl&1) == 1;
                    if (tex) {
                          u0 = sTex[p];
                          u1 = sTex[p + 1];
                          u2 = sTex[p + 2];
                          v0 = sTex[p + 4];
                          v1 = sTex[p + 5];
                          v2 = sTex[p + 6];
                    }
                    else {
                        // Untextured triangles carry only the two packed colour halves in the
                        // first two u slots.
                        u0=sTex[p];
                        u1=sTex[p+1];
                    }

                     // Smoothed or environment mapped? If so, get normal vector data
                     sh4 = (fl&0xe0) != 0;
                     // Mask 0xe0 covers the smoothing and env bits; such triangles need per-vertex
                     // z/u/v values from normalZUV at their normal offsets.
                     if (sh4) {
                          nx0=normalZUV[sl1];
                          ny0=normalZUV[sl1+1];
                          nz0=normalZUV[sl1+2];
                          nx1=normalZUV[sl2];
                          ny1=normalZUV[sl2+1];
                          nz1=normalZUV[sl2+2];
                          nx2=normalZUV[sl3];
                          ny2=normalZUV[sl3+1];
                          nz2=normalZUV[sl3+2];
                     }



                    // Interpolate & add to prc ptr ...
                    // Triangle clipping CCW (+ z is front)
                    switch (clipPattern) {
                    // Vertex 0 is behind. New point A lies on edge 0-1 and B on edge 0-2, and the
                    // quad A,v1,v2,B is drawn as A,v1,v2 and A,v2,B.
                    case 1: // 0-1 0-2
                         du1=nearClip-d0;
                         dv1=d1-d0;
                         // r1 is the fraction along the edge where depth reaches nearClip. For d0
                         // -2, d1 8 and nearClip 1: r1 = 3/10 = 0.3, and -2 + 0.3*10 = 1.
                         r1=du1/dv1;
                         r2=du1/(d2-d0);
                         // clipCrd2 interpolates both new points from the shared behind vertex,
                         // passed first.
                         clipCrd2(r1,r2,rX1,rY1,rX2,rY2,rX3,rY3);
                        // Texture values must be written before addPoly, since they use the
                        // current pOffs for both new triangles.
                        if (tex) clipTex2(r1,r2,u0,v0,u1,v1,u2,v2);
                        else clipFlat2(u0,u1);

                        if (sh4) { // -- Interpolated normals
                            zuv = clipZUV2(r1,r2,nx0,ny0,nz0,nx1,ny1,nz1,nx2,ny2,nz2);
                            // New vertices use the interpolated triples at zuv and zuv+3; the kept
                            // vertices keep their original normal offsets.
                            addPoly(prOffs,t2,t3,s, zuv, sl2, sl3, fl);
                            addPoly(prOffs,t3,prOffs+3,s, zuv, sl3, zuv + 3, fl);
                       } else {                 //- Normal mesh vertex shaders
                            // Without normal data the original normal offsets are copied
                            // unchanged.
                            addPoly(prOffs,t2,t3,s, sl1, sl2, sl3, fl);
                            addPoly(prOffs,t3,prOffs+3,s, sl1, sl2, sl3, fl);
                       }
                    break;
                    // Vertex 1 is behind. The vertices are rotated so vertex 1 is passed first, A
                    // lies on edge 1-2, B on edge 1-0, and the triangles are A,v2,v0 and A,v0,B.
                    case 2: // 1-2 1-0
                        du1=nearClip-d1;
                        dv1=d2-d1;
                        r1=du1/dv1;
                        r2=du1/(d0-d1);
                        clipCrd2(r1,r2,rX2,rY2,rX3,rY3,rX1,rY1);
                        if (tex) clipTex2(r1,r2,u1,v1,u2,v2,u0,v0);
                        else clipFlat2(u0,u1);

                        if (sh4) { // -- Interpolated normals
                            zuv = clipZUV2(r1,r2,nx1,ny1,nz1,nx2,ny2,nz2,nx0,ny0,nz0);
                            addPoly(prOffs,t3,t1,s, zuv, sl3, sl1, fl);
                            addPoly(prOffs,t1,prOffs+3,s, zuv, sl1, zuv + 3, fl);
                        } else {                 //- Normal mesh vertex shaders
                          addPoly(prOffs,t3,t1,s, sl1, sl2, sl3, fl);
                          addPoly(prOffs,t1,prOffs+3,s, sl1, sl2, sl3, fl);
                        }
                    break;
                    // Vertices 0 and 1 are behind. A lies on edge 1-2 and B on edge 0-2, leaving
                    // the single triangle A,v2,B.
                    case 3: // 1-2 0-2
                         r1=(nearClip-d1)/(d2-d1 );
                         r2=(nearClip-d0)/(d2-d0 );
                         // clipCrd1 interpolates from each behind vertex toward the shared front
                         // vertex, which is passed second.
                         clipCrd1(r1,r2,rX2,rY2,rX3,rY3,rX1,rY1);
                         if (tex) clipTex1(r1,r2,u1,v1,u2,v2,u0,v0);
                         else clipFlat1(u0,u1);
                         if (sh4) {
                                zuv = clipZUV1(r1,r2,nx1,ny1,nz1,nx2,ny2,nz2,nx0,ny0,nz0);
                                // Only one triangle is added; clipTex1 fills only that record's
                                // slots.
                                addPoly(prOffs,t3,prOffs+3,s, zuv, sl3, zuv + 3, fl);
                         } else                   //- Normal mesh vertex shaders
                            addPoly(prOffs,t3,prOffs+3,s, sl1, sl2, sl3, fl);
                    break;
                    // Vertex 2 is behind. A lies on edge 2-0 and B on edge 2-1, and the triangles
                    // are A,v0,v1 and A,v1,B.
                    case 4: // 2-0 2-1
                         du1=nearClip-d2;
                         dv1=d0-d2;
                         r1=du1/dv1;
                         r2=du1/(d1-d2);
                         clipCrd2(r1,r2,rX3,rY3,rX1,rY1,rX2,rY2);
                        if (tex) clipTex2(r1,r2,u2,v2,u0,v0,u1,v1);
                        else clipFlat2(u0,u1);

                        if (sh4) { // -- Interpolated normals
                           zuv = clipZUV2(r1,r2,nx2,ny2,nz2,nx0,ny0,nz0,nx1,ny1,nz1);
                           addPoly(prOffs,t1,t2,s, zuv, sl1, sl2, fl);
                           addPoly(prOffs,t2,prOffs+3,s, zuv, sl2, zuv + 3, fl);
                        } else {                 //- Normal mesh vertex shaders
                            addPoly(prOffs,t1,t2,s, sl1,sl2, sl3, fl);
                            addPoly(prOffs,t2,prOffs+3,s, sl1,sl2, sl3, fl);
                        }
                     break;
                     // Vertices 0 and 2 are behind; A lies on edge 0-1, B on edge 2-1, and the
                     // single triangle is A,v1,B.
                     case 5: // 0-1 2-1
                          r1=(nearClip-d0)/(d1-d0);
                          r2=(nearClip-d2)/(d1-d2);
                          clipCrd1(r1,r2,rX1,rY1,rX2,rY2,rX3,rY3);
                          if (tex) clipTex1(r1,r2,u0,v0,u1,v1,u2,v2);
                          else clipFlat1(u0,u1);
                          if (sh4) { // -- Interpolated normals
                                zuv = clipZUV1(r1,r2,nx0,ny0,nz0,nx1,ny1,nz1,nx2,ny2,nz2);
                                addPoly(prOffs,t2,prOffs+3,s, zuv, sl2, zuv + 3, fl);
                          }
                          else
                            addPoly(prOffs,t2,prOffs+3,s, sl1, sl2, sl3, fl);
                     break;
                     // Vertices 1 and 2 are behind; A lies on edge 2-0, B on edge 1-0, and the
                     // single triangle is A,v0,B.
                     case 6: // 2-0 1-0
                           du1=nearClip-d2;
                           dv1=d0-d2;
                           r1=du1/dv1;
                           r2=(nearClip-d1)/(d0-d1);
                           clipCrd1(r1,r2,rX3,rY3,rX1,rY1,rX2,rY2);
                           if (tex) clipTex1(r1,r2,u2,v2,u0,v0,u1,v1);
                           else clipFlat1(u0,u1);

                           if (sh4) {
                               zuv = clipZUV1(r1,r2,nx2,ny2,nz2,nx0,ny0,nz0,nx1,ny1,nz1);
                               addPoly(prOffs,t1,prOffs+3,s, zuv, sl1, zuv + 3, fl);
                           } else {                 //- Normal mesh vertex shaders
                              addPoly(prOffs,t1,prOffs+3,s, sl1, sl2, sl3, fl);
                           }
                          break;
                     // Masks 0 and 7 never reach here, as renderObjects handles them before
                     // calling.
                     default:
                          break;
                     }
                     // Advanced by two vertex slots of 3 floats each.
                     prOffs+=6;  // point to next avail. place for clipped verts

                } // poly split

/**
 * Appends one 8-int triangle record to cPolys at pOffs and records its offset in clipPolys. pPtr
 * and p0, p1 are point offsets, which may be new clipped vertices.
 */
private void addPoly(int pPtr, int p0, int p1, int s, int nb1, int nb2, int nb3, int fl) {
    // The offset is stored before pOffs moves, so the renderer can find the record start.
    clipPolys[cPolyCnt] = pOffs;   // -- Only to be used for preclipped polys
    cPolyCnt++;
    cPolys[pOffs++] = pPtr;
    cPolys[pOffs++] = p0;
    cPolys[pOffs++] = p1;
    cPolys[pOffs++] = s;
    // Normal buffer just linked to the vertices
    cPolys[pOffs++] = nb1;
    cPolys[pOffs++] = nb2;
    cPolys[pOffs++] = nb3;
    // Flags
    cPolys[pOffs++] = fl;
}


/**
 * Places two new vertices on the near plane, projected straight to the screen. The first lies r1
 * of the way from point 1 to point 2 and the second r2 of the way from point 3 to point 2. Because
 * depth equals nearClip, screen x is x*fov/nearClip + xmid.
 */
private void clipCrd1(float r1,float r2,float rX1,float rY1,float rX2,float rY2,float rX3,float rY3) {
    // Stored in y, x, depth order to match the projized layout.
    projized[prOffs]=(r1*(rY2-rY1)+rY1)*fovYPnc+ymid;
    projized[prOffs+1]=(r1*(rX2-rX1)+rX1)*fovPnc+xmid;
    projized[prOffs+2]=nearClip;
    projized[prOffs+3]=(r2*(rY2-rY3)+rY3)*fovYPnc+ymid;
    projized[prOffs+4]=(r2*(rX2-rX3)+rX3)*fovPnc+xmid;
    projized[prOffs+5]=nearClip;
}

/**
 * Like clipCrd1, but both new vertices start from point 1: the first moves toward point 2 and the
 * second toward point 3.
 */
private void clipCrd2(float r1,float r2,float rX1,float rY1,float rX2,float rY2,float rX3,float rY3) {
    projized[prOffs]=(r1*(rY2-rY1)+rY1)*fovYPnc+ymid;
    projized[prOffs+1]=(r1*(rX2-rX1)+rX1)*fovPnc+xmid;
    projized[prOffs+2]=nearClip;
    // Second vertex, r2 of the way from point 1 to point 3.
    projized[prOffs+3]=(r2*(rY3-rY1)+rY1)*fovYPnc+ymid;
    projized[prOffs+4]=(r2*(rX3-rX1)+rX1)*fovPnc+xmid;
    projized[prOffs+5]=nearClip;    
}

/**
 * Fills texture values for the one triangle left by a two-vertex clip: the first new vertex, the
 * kept vertex, then the second new vertex. Slot pOffs+3 is not written.
 */
private void clipTex1(float r1, float r2, float u1, float v1, float u2, float v2, float u3, float v3) {
    // Single point version
    cTexCrd[pOffs]=r1*(u2-u1)+u1;
    cTexCrd[pOffs+1]=u2;
    cTexCrd[pOffs+2]=r2*(u2-u3)+u3;
    cTexCrd[pOffs+4]=r1*(v2-v1)+v1;
    cTexCrd[pOffs+5]=v2;
    cTexCrd[pOffs+6]=r2*(v2-v3)+v3;
}

/**
 * Copies the two packed colour halves into the single new record.
 */
private void clipFlat1(float u1, float v1) {
    // Single point
    cTexCrd[pOffs]=u1;
    cTexCrd[pOffs+1]=v1;
}

/**
 * Copies the packed colour into both new records; the second starts 8 slots later.
 */
private void clipFlat2(float u1, float v1) {
    cTexCrd[pOffs]=u1;
    cTexCrd[pOffs+1]=v1;
    // Offset 8 is the second triangle's first u slot, because cTexCrd uses the same 8-slot records
    // as cPolys.
    cTexCrd[pOffs+8]=u1;
    cTexCrd[pOffs+9]=v1;
}

/**
 * Fills texture values for the two triangles left by a one-vertex clip: A,v2,v3 in the first
 * record and A,v3,B in the second. A is interpolated with r1 on the 1-2 edge and B with r2 on the
 * 1-3 edge.
 */
private void clipTex2(float r1, float r2, float u1, float v1, float u2, float v2, float u3, float v3) {
float r=r1*(u2-u1)+u1;
cTexCrd[pOffs]=r;
cTexCrd[pOffs+1]=u2;    
cTexCrd[pOffs+2]=u3;    
cTexCrd[pOffs+4]=r1*(v2-v1)+v1;
cTexCrd[pOffs+5]=v2;
cTexCrd[pOffs+6]=v3;    
// The second record starts with the same A value computed for the first.
cTexCrd[pOffs+8]=r;
cTexCrd[pOffs+9]=u3;
cTexCrd[pOffs+10]=r2*(u3-u1)+u1;
cTexCrd[pOffs+12]=r1*(v2-v1)+v1;
cTexCrd[pOffs+13]=v3;
cTexCrd[pOffs+14]=r2*(v3-v1)+v1;
}

/**
 * Appends two interpolated z/u/v triples to normalZUV and returns the offset of the first; the
 * second is at offset + 3. The first goes from vertex 1 toward vertex 2, the second from vertex 3
 * toward vertex 2.
 */
private int clipZUV1(float r1, float r2,
                      float z1,float u1, float v1,
                      float z2,float u2, float v2,
                      float z3,float u3, float v3) {

    // Single point version
    // Generate clipped vertice offset
    normalZUV[uvOffs++]=(r1*(z2-z1)+z1);
    normalZUV[uvOffs++]=(r1*(u2-u1)+u1);
    normalZUV[uvOffs++]=(r1*(v2-v1)+v1);
    normalZUV[uvOffs++]=(r2*(z2-z3)+z3);
    normalZUV[uvOffs++]=(r2*(u2-u3)+u3);
    normalZUV[uvOffs++]=(r2*(v2-v3)+v3);
    // Returned offset is the first new triple, as used for the A vertex in splitPolygon.
    return uvOffs - 6;
}

/**
 * Same as clipZUV1, but both triples start from vertex 1: the first goes toward vertex 2 and the
 * second toward vertex 3.
 */
private int clipZUV2(float r1, float r2,
                      float z1,float u1, float v1,
                      float z2,float u2, float v2,
                      float z3,float u3, float v3) {
    // Generate clipped vertice offset
    // V1-V2
      normalZUV[uvOffs++]=(r1*(z2-z1)+z1);
      normalZUV[uvOffs++]=(r1*(u2-u1)+u1);
      normalZUV[uvOffs++]=(r1*(v2-v1)+v1);
       // V1-V3
      normalZUV[uvOffs++]=(r2*(z3-z1)+z1);
      normalZUV[uvOffs++]=(r2*(u3-u1)+u1);
      normalZUV[uvOffs++]=(r2*(v3-v1)+v1);
      return uvOffs - 6; // Go back to first point
} // clipZUV2

 /** Returns a reference to the runtime light
   * which is used for objects without a target light */
  public sumealight getCameraLight() {
          // The same light object is used by every object without a targetLight, so changes to it
          // affect all of them on the next frame.
          return cameraLight;
  }


} // Class
