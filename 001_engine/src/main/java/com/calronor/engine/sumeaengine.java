/*
 * Turns triangle-mesh objects loaded from the applet's code base into projected screen data for a
 * sumearender. It keeps one registry of named surfaces that all loaded objects index into.
 * loadObject reads each mesh and registers any new surface names with default settings.
 * initSurfaces must run after the objects are loaded: it reads per-surface mapping values from a
 * properties file, then calls remapTextures and remapNormals to fill each object's texture
 * coordinates and normal offsets. Each renderFrame call builds a camera matrix from
 * heading/pitch/bank angles or a look-at target, chains object matrices through parent slots,
 * culls by bounding sphere, projects points, derives environment-map coordinates from rotated
 * normals, and drives the renderer.
 */
package com.calronor.engine;

import java.applet.Applet;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/*******************************************************

CALRONOR 3D engine

********************************************************/

public class sumeaengine
{
	/**
	 * loadObject compares the first int of an object file with this value and returns null if it
	 * differs.
	 */
	private static final int SE_VERSIONINFO = 0x42420001; // engine version

	private static double pi=3.14159265358979323846;

        // mapping modes

        private static final int MD_MAPCRD=0;
        /**
         * remapTextures takes u from x and v from z for MD_TOP, u from z and v from y for MD_SIDE,
         * and u from x and v from y for MD_FRONT. MD_MAPCRD matches none of its branches, so those
         * polygons keep whatever texcrd already holds.
         */
        private static final int MD_TOP=1;
        private static final int MD_SIDE=2;
        private static final int MD_FRONT=3;

        // surface types
        
        public static final int TX_NONE=0;
        /**
         * Texture types occupy the low bits of a surface type; initSurfaces strips TX_TRANSPARENT
         * out into the surface's tp flag before storing surftype.
         */
        public static final int TX_AFFINE=1;
	public static final int TX_PERSPECTIVE=2;
	public static final int TX_TRANSPARENT=4;

	/**
	 * remapNormals reads the shading mode as surftype&0x0F0. Only SH_FLAT and SH_SMTH produce
	 * normals; other values leave polygon slots 4..6 as they are.
	 */
	public static final int SH_NONE=0x00;
        public static final int SH_FLAT=0x10;
	public static final int SH_SMTH=0x20;

	public static final int FX_FLARE=0x100;

	/**
	 * When true, transform builds the camera from the target and roll values; otherwise it uses
	 * the camh/camp/camb angles.
	 */
	private boolean camtracking=false;
        private float camx,camy,camz,tarx,tary,tarz,camh,camp,camb,camroll;
        /**
         * xsized2 and ysized2 are half the screen size. transform adds them to centre projected
         * points, and setFov divides them by fov to get the culling slopes.
         */
        private int xsize,ysize,xsized2,ysized2;
        /**
         * These are static, so setFov on any engine instance changes the projection of every
         * instance.
         */
        private static float fov,fovn;
	/**
	 * These are the horizontal and vertical frustum slopes (half-size over fov) that transform
	 * multiplies by depth to test whether a bounding sphere is on screen.
	 */
	private float vrx,vry;
	private int sorted[];
        private Applet pa;
        private URL codebase;

	private sumearender render;
	/**
	 * A surface's position in surfvec is the Integer that surfhash stores for its name, and
	 * polys[i+3] holds that position. numsurfaces is incremented on each insertion so it keeps
	 * pace with surfvec.size().
	 */
	private Vector surfvec;		// surface vector
	private Hashtable surfhash;     // surface hash table
	private int numvisible,numsurfaces;

	/**
	 * Passes the screen size and fov to the renderer, records the code base that every later URL
	 * is resolved against, and registers the "default" surface at index 0, which loadObject relies
	 * on when it maps file surface index 0.
	 */
	public sumeaengine(sumearender r,int xs,int ys,int fov,Applet a)
	{
		xsize=xs;
                ysize=ys;
		xsized2=xsize>>1;
		ysized2=ysize>>1;

		// initialise renderer

		render=r;
		render.init(xs,ys,fov,a);

                pa=a;

		codebase=pa.getCodeBase();

		sumeasurface defsurf=new sumeasurface("default",0,0,255,255,0,MD_FRONT,128,false);

                surfhash=new Hashtable();
		surfvec=new Vector();
		surfhash.put("default",new Integer(numsurfaces++));
		surfvec.addElement(defsurf);

		// The engine's own projection starts at 350 here; the fov argument is only handed to the
		// renderer.
		setFov(350);
	}

	/**
	 * The arguments are offsets into coords (point index times 3). The result is the cross product
	 * of the edges from point i to i1 and to i2, left unnormalised, so its length is twice the
	 * triangle's area and larger triangles weigh more when smooth normals are summed.
	 */
	private float[] getnormal(int i,int i1,int i2,sumeaobject so)
	{
		float x1,x2,y1,y2,z1,z2;

		x1=so.coords[i1+0]-so.coords[i+0];
		y1=so.coords[i1+1]-so.coords[i+1];
		z1=so.coords[i1+2]-so.coords[i+2];

		x2=so.coords[i2+0]-so.coords[i+0];
		y2=so.coords[i2+1]-so.coords[i+1];
		z2=so.coords[i2+2]-so.coords[i+2];

                float normal[]=new float[3];

		// normal[1] receives the z component of the cross product and normal[2] the y component;
		// transform reads normals back in this swapped order.
		normal[0]=(y1*z2)-(y2*z1);
	        normal[1]=(x1*y2)-(x2*y1);
	        normal[2]=(z1*x2)-(z2*x1);

		return(normal);
	}

        /**
         * If the input vector has zero length, the float divisions give NaN components rather than
         * throwing.
         */
        private float[] normalize(float in0,float in1,float in2)
        {
                float norm;
                norm=(float)Math.sqrt((in0*in0)+(in1*in1)+(in2*in2));
                float out[];
                out=new float[3];
                out[0]=in0/norm;
	        out[1]=in1/norm;
	        out[2]=in2/norm;
	        return(out);
        }

        /**
         * Builds so.normals with one entry per flat-shaded polygon, followed by one entry per
         * point touched by a smooth-shaded polygon. Slots 4..6 of each such polygon are set to
         * envcrd offsets (normal index times 2), which match the two floats per normal that
         * transform writes. It needs surftype already set, which is why initSurfaces calls it
         * after loading the map.
         */
        public void remapNormals(sumeaobject so)
        {
                // Holds up to one normal per polygon; only the first flatc floats are used.
                float accnrm[]=new float[so.numpolys*3];
                // Holds four floats per point: the summed normal x, y, z and a flag set to 1 once
                // any smooth polygon uses that point.
                float accsnrm[]=new float[so.numpoints*4];
                int i=0,b;
                int flatc=0;
                for(i=0;i<so.numpolys*8;i+=8)
                {
                        float normal[]=getnormal(so.polys[i+0],so.polys[i+1],so.polys[i+2],so);
                        int surf=so.polys[i+3];
                        int tm=((sumeasurface)surfvec.elementAt(surf)).surftype&0x0F0;
                        if(tm==SH_SMTH)
                        {
                                // smooth shading: accumulate per-point normals (x,y,z,used flag)
                                int d0=so.polys[i+0]*4/3;
                                // polys holds point index times 3, so *4/3 converts it to the
                                // point's four-float slot; point 5 is stored as 15, and 15*4/3
                                // gives 20, which is 5*4.
                                int d1=so.polys[i+1]*4/3;
                                int d2=so.polys[i+2]*4/3;
                                accsnrm[d0+0]+=normal[0];
                                accsnrm[d0+1]+=normal[1];
                                accsnrm[d0+2]+=normal[2];
                                accsnrm[d0+3]=1;
                                accsnrm[d1+0]+=normal[0];
                                accsnrm[d1+1]+=normal[1];
                                accsnrm[d1+2]+=normal[2];
                                accsnrm[d1+3]=1;
                                accsnrm[d2+0]+=normal[0];
                                accsnrm[d2+1]+=normal[1];
                                accsnrm[d2+2]+=normal[2];
                                accsnrm[d2+3]=1;
                        }

                        if(tm==SH_FLAT)
                        {
                                        // flat shading: one normal per polygon
                                        accnrm[flatc+0]+=normal[0];
                                        accnrm[flatc+1]+=normal[1];
                                        accnrm[flatc+2]+=normal[2];
                                        // flatc is a multiple of 3 (a float offset into normals),
                                        // so *2/3 gives normal index times 2. For example, flatc 9
                                        // is normal 3, giving offset 6. All three vertices share
                                        // this one offset.
                                        so.polys[i+4]=(flatc*2)/3;
                                        so.polys[i+5]=(flatc*2)/3;
                                        so.polys[i+6]=(flatc*2)/3;
                                        flatc+=3;
                        }
                }
                // Flat normals are counted first, then one is added for each flagged point in the
                // loop below.
                so.numnormals=flatc/3;

                for(int h=0;h<so.numpoints*4;h+=4)
                {
                        if(accsnrm[h+3]==1)
                           so.numnormals++;
                }

                // envcrd gets three floats per normal, but transform fills only the first two per
                // normal.
                so.normals = new float[so.numnormals*3];
		so.envcrd = new float[so.numnormals*3];

                i=0;

                // Flat normals occupy the front of normals in polygon order, which matches the
                // offsets already written into slots 4..6.
                for(b=0;b<flatc;b+=3)
                {
                        float norm[]=normalize(accnrm[b+0],accnrm[b+1],accnrm[b+2]);
                        so.normals[i++]=norm[0];
                        so.normals[i++]=norm[1];
                        so.normals[i++]=norm[2];
                }

                // smooth normals follow the flat ones
                b=i;

                // remp is indexed by point offset (index times 3), the same form polys uses, so
                // the pass below can look up vertices directly; g steps by 3 for that reason.
                int g=0;
                int remp[]=new int[so.numpoints*3];
                for(int h=0;h<so.numpoints*4;h+=4)
                {
                        if(accsnrm[h+3]==1)
                        {
                                // b is the float offset where this point's normal starts, so
                                // (b*2)/3 is its envcrd offset in the same units as the flat
                                // entries.
                                remp[g]=(b*2)/3;
                                float norm[]=normalize(accsnrm[h+0],accsnrm[h+1],accsnrm[h+2]);
                                so.normals[b++]=norm[0];
                                so.normals[b++]=norm[1];
                                so.normals[b++]=norm[2];
                        }
                        g+=3;
                }

                // This second pass is needed because smooth normal offsets are known only after
                // every polygon has been summed and the flat block's size is fixed.
                for(i=0;i<so.numpolys*8;i+=8)
                {
                        int surf=so.polys[i+3];
                        int q=(((sumeasurface)surfvec.elementAt(surf)).surftype&0x0F0);
                        if(q==SH_SMTH)
                        {
                                int d0=so.polys[i+0];
                                int d1=so.polys[i+1];
                                int d2=so.polys[i+2];
                                so.polys[i+4]=remp[d0];
                                so.polys[i+5]=remp[d1];
                                so.polys[i+6]=remp[d2];
                        }
                }
        }

        /**
         * Returns the bounding box of every vertex used by polygons of the given surface, as
         * min/max pairs for x, y and z. If no polygon uses the surface, the ±10000000 starting
         * values come back unchanged.
         */
        private float[] getlimits(sumeaobject so,int surf)
        {
                float tx0=10000000;
                float tx1=-10000000;
                float ty0=10000000;
                float ty1=-10000000;
                float tz0=10000000;
                float tz1=-10000000;
                int i;

                for(i=0;i<so.numpolys*8;i+=8)
                {
                        // Polygons are compared by global surface index, so the box covers only
                        // this object's polygons that share the surface.
                        if(so.polys[i+3]==surf)
                        {
                                int tp=i;
                                for(int c=0;c<3;c++)
                                {
                                int q=so.polys[tp+0];

                                tp++;

                                // q is already a coords offset (point index times 3), so no
                                // further scaling is applied.
                                float x=so.coords[q];
                                float y=so.coords[q+1];
                                float z=so.coords[q+2];

                                if(x<tx0) tx0=x;
                                if(y<ty0) ty0=y;
                                if(z<tz0) tz0=z;

                                if(x>tx1) tx1=x;
                                if(y>ty1) ty1=y;
                                if(z>tz1) tz1=z;
                                }

                        }
                }

                float lm[]=new float[6];

                lm[0]=tx0;
                lm[1]=tx1;
                lm[2]=ty0;
                lm[3]=ty1;
                lm[4]=tz0;
                lm[5]=tz1;

                return (lm);
        }

        /**
         * Gives each vertex texture coordinates by projecting it onto the plane chosen by the
         * surface's mapdir. The box of all polygons sharing the surface is stretched linearly onto
         * the surface's left..right and top..bottom range, then scaled by 2048. Results go into
         * texcrd at the polygon's own offset, with u and v for each vertex in slots 0..5.
         */
        public void remapTextures(sumeaobject so)
        {
                // Six floats per registered surface, laid out in getlimits order, so a polygon's
                // surface index times 6 finds its box.
                float lm[]=new float[numsurfaces*6];
                for(int i=0;i<numsurfaces;i++)
                {
                        float l[]=getlimits(so,i);
                        for(int b=0;b<6;b++)
                            lm[(i*6)+b]=l[b];
                }

                for(int i=0;i<so.numpolys*8;i+=8)
                {
                        int surf=so.polys[i+3];

                        float tx0=lm[(surf*6)+0];
                        float tx1=lm[(surf*6)+1];
                        float ty0=lm[(surf*6)+2];
                        float ty1=lm[(surf*6)+3];
                        float tz0=lm[(surf*6)+4];
                        float tz1=lm[(surf*6)+5];

                        // If the box is flat along an axis used by the mapping, the division below
                        // is by zero and float arithmetic yields infinity or NaN.
                        float bx=tx1-tx0;
                        float by=ty1-ty0;
                        float bz=tz1-tz0;

                        sumeasurface s=(sumeasurface)surfvec.elementAt(surf);

                        float t=s.top;
                        float b=s.bottom;
                        float l=s.left;
                        float r=s.right;

                        // texcrd uses the same eight-slot stride as polys, so the polygon offset i
                        // is where its six u,v values start.
                        int tp=i;                        

                        for(int c=0;c<3;c++)
                        {
                                int q=so.polys[i+c];
                                float x=so.coords[q]-tx0;
                                float y=so.coords[q+1]-ty0;
                                float z=so.coords[q+2]-tz0;
                                if(s.mapdir==MD_TOP)
                                {
                                    // Example: l=0, r=255, and a vertex halfway across bx gives
                                    // u=(255*0.5+0)*2048, which is 261120.
                                    float u=(((((r-l)*x)/bx)+l)*2048);
                                    float v=(((((b-t)*z)/bz)+t)*2048);
                                    so.texcrd[tp++]=u;
                                    so.texcrd[tp++]=v;
                                }
                                if(s.mapdir==MD_SIDE)
                                {
                                    float u=(((((r-l)*z)/bz)+l)*2048);
                                    float v=(((((b-t)*y)/by)+t)*2048);
                                    so.texcrd[tp++]=u;
                                    so.texcrd[tp++]=v;
                                }
                                if(s.mapdir==MD_FRONT)
                                {
                                    float u=(((((r-l)*x)/bx)+l)*2048);
                                    float v=(((((b-t)*y)/by)+t)*2048);
                                    so.texcrd[tp++]=u;
                                    so.texcrd[tp++]=v;
                                }
                        }
                }
        }


	/**
	 * Reads a mesh file relative to the code base: the version int; a count and list of UTF
	 * surface names; a point count and x,y,z floats; then a polygon count with three point indices
	 * and a file-local surface index each. It returns null if the version does not match or
	 * anything throws. Names it has not seen before are added to the shared registry with default
	 * mapping values.
	 */
	public sumeaobject loadObject(String fn)
	{
                InputStream fi=null;
                DataInputStream dfi=null;
                sumeaobject so=null;
                int b=0;

                try
	        {
                        URL nu=new URL(codebase,fn);
                        fi=nu.openStream();
                       
                        // For names ending in "zip", in any case, only the first entry of the
                        // archive is read.
                        if(fn.toLowerCase().endsWith("zip"))
                        {
                          ZipInputStream zis=new ZipInputStream(fi);
                          zis.getNextEntry();
                          dfi=new DataInputStream(zis);
                        }
                        else
                        dfi=new DataInputStream(fi);

                        b=dfi.readInt();

			if(b==SE_VERSIONINFO)
			{
				// valid version and object file

				so=new sumeaobject();

                                // read in surface information                                

                                int numfs=dfi.readInt();

                                // Slot 0 is reserved for "default", so file surface index 0 refers
                                // to it and stored names start at 1.
                                String surf[]=new String[numfs+1];

                                surf[0]="default";

                                for(int i=0;i<numfs;i++)
                                {
                                      surf[i+1]=dfi.readUTF();
                                      // A name that is already registered keeps its existing index
                                      // and settings, so objects that share a name share one
                                      // surface.
                                      if(surfhash.containsKey(surf[i+1])==false)
                                      {
                                        sumeasurface s=new sumeasurface(surf[i+1],0,0,255,255,0,MD_FRONT,128,false);

                                        surfhash.put(surf[i+1],new Integer(numsurfaces++));
                                        surfvec.addElement(s);
                                      }
                                }


				// read in points

				int po=dfi.readInt();
				// If there are no points, coords and projized stay unallocated.
				so.numpoints=po;

                                float maxdst=0;

				if(po!=0)
				{
					so.coords = new float[po*3];
                                        so.projized = new float[po*3];
					for(int i=0;i<po*3;i+=3)
					{
						// coordinates

						float cx=dfi.readFloat();
						float cy=dfi.readFloat();
						float cz=dfi.readFloat();
                                                // The radius is the largest distance of any point
                                                // from the object's origin; transform uses it for
                                                // the bounding-sphere culling test.
                                                float d=(float)Math.sqrt(cx*cx+cy*cy+cz*cz);
                                                if(d>=maxdst) maxdst=d;
						so.coords[i]=cx;
						so.coords[i+1]=cy;
						so.coords[i+2]=cz;
					}
				}              
                                so.radius=maxdst;
                                System.out.println(so.radius);


				// read in polygons

				int pl=dfi.readInt();
				so.numpolys=pl;

				if(pl!=0)
				{
					// Eight ints per polygon: three point offsets, the global surface index, three
					// envcrd offsets filled later by remapNormals, and a last slot left at 0.
					so.polys = new int[pl*8];
					so.texcrd = new float[pl*8];                                        

					for(int i=0;i<pl*8;i+=8)
					{
						// point info

						so.polys[i]=dfi.readInt()*3;
						so.polys[i+1]=dfi.readInt()*3;
						so.polys[i+2]=dfi.readInt()*3;

                                                // A surface index outside the file's list throws
                                                // here. The catch below then returns null, but
                                                // surfaces already registered by this call stay in
                                                // the registry.
                                                String su=surf[dfi.readInt()];

						so.polys[i+3]=((Integer)surfhash.get(su)).intValue();
						so.polys[i+4]=0;
						so.polys[i+5]=0;
						so.polys[i+6]=0;
                                                so.polys[i+7]=0;
					}
				}

				// close data file

                                dfi.close();
                                fi.close();

				return(so);
			}
			else
			{
                                dfi.close();
                                fi.close();

				// not a valid data file

				return(null);
			}
                }
                catch (Exception e)
                {
                        // Any failure, including a truncated stream, ends here; only the
                        // underlying stream is closed before null is returned.
                        System.out.println("Failed to read object "+fn+" - error : "+e);
                        try { if(fi!=null) fi.close(); } catch (Exception e2) {}
                }

                return (null);
	}

        /**
         * Reads mapping values for every registered surface except "default" from a properties
         * file at the given path, then rebuilds texture coordinates and normals for each object in
         * sov. If the file cannot be opened or parsed, the outer catch prints a message and no
         * object is remapped.
         */
        public void initSurfaces(Vector sov,String map)
        {
                try
                {
                  Properties ps=new Properties();

                  InputStream ist=null;
                  URL nu=new URL(codebase,map);
                  ist=nu.openStream();
                  try { ps.load(ist); } finally { ist.close(); }
                  for(int i=0;i<surfvec.size();i++)
                  {
                        sumeasurface s=(sumeasurface)surfvec.elementAt(i);

                        String sn=s.name;
                        // The default surface keeps the values it was given when it was
                        // constructed.
                        if(sn.compareTo("default")!=0)
                        {
                          try
                          {
                                // Keys have the form name.t, .l, .b, .r, .dir, .type and .envo. A
                                // missing key makes Float.valueOf or parseInt throw, which sends
                                // the whole surface to the fallback values below.
                                s.top=Float.valueOf(ps.getProperty(sn+".t")).floatValue();
                                s.left=Float.valueOf(ps.getProperty(sn+".l")).floatValue();
                                s.bottom=Float.valueOf(ps.getProperty(sn+".b")).floatValue();
                                s.right=Float.valueOf(ps.getProperty(sn+".r")).floatValue();
                                s.mapdir=Integer.parseInt(ps.getProperty(sn+".dir"));
                                int st=Integer.parseInt(ps.getProperty(sn+".type"));
                                // The fallback does not reset tp, so if the type key sets it and
                                // the .envo read then fails, it stays true.
                                if((st&TX_TRANSPARENT)==TX_TRANSPARENT)
                                   s.tp=true;
                                s.surftype=st&~TX_TRANSPARENT;
                                // Example: envo 0 gives (0+128)*2048, which is 262144, the same
                                // value as the fallback.
                                s.envoffset=(Integer.parseInt(ps.getProperty(sn+".envo"))+128)*2048;
                          }
                          catch (Exception e)
                          {
                                // These values are applied even if some fields were already read
                                // from the file.
                                s.top=1;
                                s.left=1;
                                s.bottom=254;
                                s.right=254;
                                s.mapdir=MD_FRONT;
                                s.surftype=TX_AFFINE;
                                s.envoffset=128*2048;
                          }
                        }                        
                  }
                  // Texture mapping runs before normal mapping for each object; both depend on the
                  // surface values set above, so they must come after the loop.
                  for(int i=0;i<sov.size();i++)
                  {
                        sumeaobject so=(sumeaobject)sov.elementAt(i);
                        remapTextures(so);
                        remapNormals(so);
                  }
                }
                catch (Exception e) { System.out.println("Error reading map file : "+e); }
        }

        /**
         * fovn holds the negated fov so that transform can flip screen y with a single multiply.
         * Example: xsize 320 and fov 350 give vrx = 160/350, about 0.457.
         */
        public void setFov(float fv)
        {
                fov=fv;
                fovn=-fov;
		vrx=xsized2/fov;
		vry=ysized2/fov;
        }

	public void setCTMode(boolean mode)
	{
		camtracking=mode;
	}

        /**
         * This sets the position plus the heading/pitch/bank angles (radians, passed to
         * Math.sin/cos) used when tracking mode is off.
         */
        public void setCameraPos(float x,float y,float z,float h,float p,float b)
        {
                camx=x;
                camy=y;
                camz=z;
                camh=h;
                camp=p;
                camb=b;
        }

        /**
         * This sets the position plus the look-at target and roll used when setCTMode(true) is
         * active.
         */
        public void setCameraPos(float x,float y,float z,float txx,float txy,float txz,float troll)
        {
                camx=x;
                camy=y;
                camz=z;
                tarx=txx;
		tary=txy;
		tarz=txz;
		camroll=troll;
        }

        /**
         * Builds a view rotation whose third row is the unit direction from the camera to the
         * target. The other rows come from cross products with an up vector tilted by the roll. If
         * the target equals the camera, or the direction is parallel to the up vector, a zero
         * vector is normalised and the matrix becomes NaN.
         */
        private matrix calcCTmatrix(float ps1x,float ps1y,float ps1z,float ps2x,float ps2y,float ps2z,float proll)
        {
                matrix mout=new matrix();
                float f[]=new float[3],f2[]=new float[3],f3[]=new float[3],up[]=new float[3],us[]=new float[3];

                // Roll 0 gives an up vector of (0,-1,0); roll rotates it within the x-y plane.
                up[0]=(float)Math.sin(proll);
                up[1]=(float)-Math.cos(proll);
                up[2]=0;


		f=normalize(ps2x-ps1x,ps2y-ps1y,ps2z-ps1z);

                // us is up×forward, normalised into f2 so it is perpendicular to the view
                // direction. f3, which is f2×forward, completes the orthonormal set.
                us[0]=(up[1]*f[2])-(up[2]*f[1]);
                us[1]=(up[2]*f[0])-(up[0]*f[2]);
                us[2]=(up[0]*f[1])-(up[1]*f[0]);

		f2=normalize(us[0],us[1],us[2]);

                f3[0]=(f2[1]*f[2])-(f2[2]*f[1]);
                f3[1]=(f2[2]*f[0])-(f2[0]*f[2]);
                f3[2]=(f2[0]*f[1])-(f2[1]*f[0]);


                // The rows are -f2, f3 and f, so the third row of the product gives depth along
                // the view direction, and transform projects points with depth above 1.
                mout.mx0=-f2[0];
                mout.mx1=-f2[1];
                mout.mx2=-f2[2];
                mout.mx3=f3[0];
                mout.mx4=f3[1];
                mout.mx5=f3[2];
                mout.mx6=f[0];
                mout.mx7=f[1];
                mout.mx8=f[2];

                return(mout);
        }

        /**
         * This is the camera rotation from heading, pitch and bank in radians; mx0..mx8 are
         * row-major, as mulmatrices reads them.
         */
        private matrix calcHPBmatrix(float h,float p,float b)
        {
                matrix mo=new matrix();
                float sh,sp,sb,cp,ch,cb;

                sh=(float)Math.sin(h);
                sp=(float)Math.sin(p);
                sb=(float)Math.sin(b);
                ch=(float)Math.cos(h);
                cp=(float)Math.cos(p);
                cb=(float)Math.cos(b);

                mo.mx0=ch*cb+sh*sp*sb;
                mo.mx1=cp*sb;
                mo.mx2=sp*sb*ch-cb*sh;
                mo.mx3=sp*cb*sh-sb*ch;
                mo.mx4=cp*cb;
                mo.mx5=sh*sb+sp*cb*ch;
                mo.mx6=cp*sh;
                mo.mx7=-sp;
                mo.mx8=ch*cp;

                return(mo);
        }

        /**
         * Every entry equals the transposed entry of calcHPBmatrix for the same angles, so for
         * these pure rotations it is the inverse. transform uses it to place an object's local
         * axes in its parent's frame.
         */
        private matrix calcPHBmatrix(float h,float p,float b)
        {
                matrix mo=new matrix();
                float sh,sp,sb,cp,ch,cb;

                sh=(float)Math.sin(h);
                sp=(float)Math.sin(p);
                sb=(float)Math.sin(b);
                ch=(float)Math.cos(h);
                cp=(float)Math.cos(p);
                cb=(float)Math.cos(b);

                mo.mx0=cb*ch+sb*sp*sh;
                mo.mx1=cb*sp*sh-sb*ch;
                mo.mx2=cp*sh;
                mo.mx3=sb*cp;
                mo.mx4=cb*cp;
                mo.mx5=-sp;
                mo.mx6=sb*sp*ch-cb*sh;
                mo.mx7=cb*sp*ch+sb*sh;
                mo.mx8=cp*ch;

                return(mo);
        }

        /**
         * Computes the row-major 3x3 product m1×m2. The translation fields mx, my and mz are not
         * set here; transform assigns them after each call.
         */
        private matrix mulmatrices(matrix m1,matrix m2)
        {
                matrix mo=new matrix();
                mo.mx0=m1.mx0*m2.mx0+m1.mx1*m2.mx3+m1.mx2*m2.mx6;
                mo.mx1=m1.mx0*m2.mx1+m1.mx1*m2.mx4+m1.mx2*m2.mx7;
                mo.mx2=m1.mx0*m2.mx2+m1.mx1*m2.mx5+m1.mx2*m2.mx8;

                mo.mx3=m1.mx3*m2.mx0+m1.mx4*m2.mx3+m1.mx5*m2.mx6;
                mo.mx4=m1.mx3*m2.mx1+m1.mx4*m2.mx4+m1.mx5*m2.mx7;
                mo.mx5=m1.mx3*m2.mx2+m1.mx4*m2.mx5+m1.mx5*m2.mx8;

                mo.mx6=m1.mx6*m2.mx0+m1.mx7*m2.mx3+m1.mx8*m2.mx6;
                mo.mx7=m1.mx6*m2.mx1+m1.mx7*m2.mx4+m1.mx8*m2.mx7;
                mo.mx8=m1.mx6*m2.mx2+m1.mx7*m2.mx5+m1.mx8*m2.mx8;

                return(mo);
        }                

	/**
	 * Slot 0 of transmat is the camera rotation with zero translation, and slot k is the object at
	 * index k-1. Each object's parent value names a slot and must be 0 or an earlier object's
	 * slot. A later slot is still null when it is read, which throws a NullPointerException.
	 * Visible objects get projized and envcrd rewritten; the others only get visible=false.
	 */
	private void transform(Vector sov)
	{
                matrix transmat[]=new matrix[sov.size()+1];

		if(camtracking==true)
		transmat[0]=calcCTmatrix(camx,camy,camz,tarx,tary,tarz,camroll);
		else
		transmat[0]=calcHPBmatrix(camh,camp,camb);

                // Keeping the camera slot at zero translation means an object with parent 0 is
                // placed at its position rotated into view axes; the camera offset is subtracted
                // once, below.
                transmat[0].mx=0;
                transmat[0].my=0;
                transmat[0].mz=0;

                float t00=transmat[0].mx0;
                float t01=transmat[0].mx1;
                float t02=transmat[0].mx2;
                float t10=transmat[0].mx3;
                float t11=transmat[0].mx4;
                float t12=transmat[0].mx5;
                float t20=transmat[0].mx6;
                float t21=transmat[0].mx7;
                float t22=transmat[0].mx8;

                // The camera position is rotated into the same axes, so subtracting it from an
                // object's placed position gives the object's offset from the camera.
                float crx=((camx*t00)+(camy*t01)+(camz*t02));
                float cry=((camx*t10)+(camy*t11)+(camz*t12));
                float crz=((camx*t20)+(camy*t21)+(camz*t22));

                for(int obn=0;obn<sov.size();obn++)
                {                                        
                        sumeaobject so=(sumeaobject)sov.elementAt(obn);

                        int p=so.parent;
                        so.visible=false;

                        t00=transmat[p].mx0;
                        t01=transmat[p].mx1;
                        t02=transmat[p].mx2;
                        t10=transmat[p].mx3;
                        t11=transmat[p].mx4;
                        t12=transmat[p].mx5;
                        t20=transmat[p].mx6;
                        t21=transmat[p].mx7;
                        t22=transmat[p].mx8;

                        float ox=so.x;
                        float oy=so.y;
                        float oz=so.z;

                        // Chaining through the parent's matrix, which itself starts from the
                        // camera rotation, makes each child's rotation include every ancestor's
                        // rotation.
                        transmat[obn+1]=calcPHBmatrix(so.h,so.p,so.b);
                        transmat[obn+1]=mulmatrices(transmat[so.parent],transmat[obn+1]);

                        // The object's position is rotated by the parent's matrix and added to the
                        // parent's placed origin, so children move with their parents.
                        float trx=(ox*t00)+(oy*t01)+(oz*t02)+transmat[p].mx;
                        float try_=(ox*t10)+(oy*t11)+(oz*t12)+transmat[p].my;
                        float trz=(ox*t20)+(oy*t21)+(oz*t22)+transmat[p].mz;

                        transmat[obn+1].mx=trx;
                        transmat[obn+1].my=try_;
                        transmat[obn+1].mz=trz;

			float tx=trx-crx;
                        float ty=try_-cry;
                        float tz=trz-crz;

                        // Culling test: the sphere passes when |x| minus the radius is below vrx
                        // times depth, and likewise for y. Example: tz 1000 and vrx 0.457 give
                        // 457, so an object with tx 400 and radius 100 (300) passes.
                        float ltz=vrx*tz;
                        float lty=vry*tz;

                        float vlz=Math.abs(tx)-so.radius;
                        float vly=Math.abs(ty)-so.radius;

			// is this object visible from current viewpoint ?

			if((vlz<ltz)&&(vly<lty))
			{
                                so.visible=true;

                                t00=transmat[obn+1].mx0;
                                t01=transmat[obn+1].mx1;
                                t02=transmat[obn+1].mx2;
                                t10=transmat[obn+1].mx3;
                                t11=transmat[obn+1].mx4;
                                t12=transmat[obn+1].mx5;
                                t20=transmat[obn+1].mx6;
                                t21=transmat[obn+1].mx7;
                                t22=transmat[obn+1].mx8;

                                float cm1,cm2;

                                float ox1=0;
                                float oy1=0;
                                float oz1=0;

                                float szz=0;

                                int stx=0;

                                // transform points for this object

                                float pcoords[]=so.coords;
                                float projized[]=so.projized;

                                for(int r=0;r<so.numpoints*3;r+=3)
                                {
                                        ox1=pcoords[r];
                                        oy1=pcoords[r+1];
                                        oz1=pcoords[r+2];

                                        // szz is the point's depth along the view direction,
                                        // offset by the object's centre depth tz.
                                        szz=(ox1*t20)+(oy1*t21)+(oz1*t22)+tz;

                                        // Points at depth 1 or less are not divided by depth,
                                        // which avoids division by zero or a negative depth.
                                        if(szz>1)
                                        {
                                                // Example: fov 350, depth 700 and a view-space x of
                                                // 100 give 50, plus xsized2 160, so screen x is 210.
                                                // Screen y is multiplied by fovn, which makes up on
                                                // screen smaller y.
                                                cm1=((ox1*t10)+(oy1*t11)+(oz1*t12)+ty)*fovn/szz;
                                                cm2=((ox1*t00)+(oy1*t01)+(oz1*t02)+tx)*fov/szz;
                                                cm1+=ysized2;
                                                cm2+=xsized2;
                                                // Each point's three projized floats are stored as
                                                // screen y, then screen x, then depth, at the same
                                                // offset as the point in coords.
                                                projized[stx++]=cm1;
                                                projized[stx++]=cm2;
                                                projized[stx++]=szz;
                                        }
                                        else
                                        {
                                                projized[stx++]=0;
                                                projized[stx++]=0;
                                                // This depth marks a point that is behind or too
                                                // close to the camera.
                                                projized[stx++]=-123456789;
                                        }
                                }

                                // transform normals and precalculate envmaps

                                pcoords=so.normals;
                                float envcrd[]=so.envcrd;
				int envc=0;

                                for(int r=0;r<so.numnormals*3;r+=3)
                                {
                                        ox1=pcoords[r];
                                        oy1=pcoords[r+1];
                                        oz1=pcoords[r+2];

                                        // Normals are stored as x, z, y, so pairing oz1 with the
                                        // second column and oy1 with the third restores x, y, z
                                        // order. Only the rotation is applied; normals are not
                                        // translated.
                                        szz=(ox1*t00)+(oz1*t01)+(oy1*t02);
					// The rotated normal's view x and y are scaled by 512*508, and the y value is
					// shifted by 256*1024. Two floats are written per normal, which is why
					// remapNormals stores offsets as the normal index times 2.
					envcrd[envc++]=szz*512*508;
                                        szz=(ox1*t10)+(oz1*t11)+(oy1*t12);
					envcrd[envc++]=(szz*512*508)+256*1024;
                                }
                        }
		}
	}

	/**
	 * Returns null when sov is empty and leaves the renderer untouched. Otherwise transform runs
	 * first, so the visible flags, projized points and envcrd values are current when the
	 * renderer's clear, getvisible, drawpolygons and rasterize are called in that order.
	 */
	public Image renderFrame(Vector sov)
	{
		Image rf=null;

		if(sov.size()!=0)
		{
			transform(sov);

			render.clear();                        
                        render.getvisible(sov,surfvec);
			render.drawpolygons(sov,surfvec);
			rf=render.rasterize();
		}

		return(rf);
	}
}
