/*
 * Loads a Wavefront OBJ mesh from an app asset into direct buffers of positions, averaged normals,
 * texture coordinates and triangle indices. The constructor opens the asset and runs parseObj
 * once; the getters then return the results, which stay null if the asset cannot be opened.
 * Parsing collects v, vn, vt and f lines, then builds one output vertex per position index,
 * duplicating a position whenever a face gives it a different texture-coordinate object, so that
 * position, normal and coordinate arrays share one index.
 */
package com.zallevia.render;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class SphereLoader {
    private int faceCount = 0;
    private float[] normalArray;
    private FloatBuffer normalBuffer;
    private float[] texCoordArray;
    private FloatBuffer texCoordBuffer;
    private short[] indexArray;
    private ShortBuffer indexBuffer;
    private FloatBuffer vertexBuffer;
    private float[] vertexArray;
    private int indexCount;	
	private final String assetName;
	
	
    private void parseObj(BufferedReader reader){
    	
    	ArrayList<Vertex> totalVertices = new ArrayList<Vertex>();
    	ArrayList<TexCoord> totalTexCoords = new ArrayList<TexCoord>();
    	ArrayList<Vec3> totalNormals = new ArrayList<Vec3>();
    	ArrayList<String> facePointer = new ArrayList<String>();
    	
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Tokens are split on single spaces, so each number must follow exactly one space;
				// v and vn need three numbers and vt two.
				String[] parts = line.split(" ");
				
				if( parts[0].equals("v") ){
					
					float x = Float.valueOf(parts[1]);
					float y = Float.valueOf(parts[2]);
					float z = Float.valueOf(parts[3]);
					
					totalVertices.add( new Vertex(x,y,z) );
				}
				
				if( parts[0].equals("vn") ){
					
					float x = Float.valueOf(parts[1]);
					float y = Float.valueOf(parts[2]);
					float z = Float.valueOf(parts[3]);
					
					totalNormals.add( new Vec3(x,y,z) );
				}
				
				if( parts[0].equals("vt") ){
					
					float u = Float.valueOf(parts[1]);
					float v = Float.valueOf(parts[2]);
					
					totalTexCoords.add( new TexCoord(u,v) );
				}
				  
				// Face lines are stored as text and resolved after the whole file is read, so
				// faces may use data defined later.
				if( parts[0].equals("f") ){
					faceCount++;
					
					// parts[1] = xx/xx/xx  -> ver/tex/normal
					facePointer.add(line);
				}
 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		ArrayList<Face> faces = new ArrayList<Face>();
		// three vertices per face is the maximum vertex count
		Vertex[] srcVertices = new Vertex[ faceCount * 3 ];
		NormalGroup[] normalGroups = new NormalGroup[faceCount*3];
		TexCoord[] srcTexCoords = new TexCoord[faceCount*3];
		NormalGroup[] uniqueGroups = new NormalGroup[faceCount*3];
		
		// Duplicated vertices get indices from the position count upward: with 100 positions the
		// first duplicate is index 100.
		final short uniqueVertexCount = (short) totalVertices.size();
		short vertexCount = uniqueVertexCount;
		
		for( int i = 0, countT = facePointer.size(); i < countT; i++  ){
			String point = facePointer.get(i);
			String[] parts = point.split(" ");
			
			// Faces whose first corner lacks the full numeric v/vt/vn form are skipped, though
			// faceCount already counted them.
			if( !parts[1].matches("[0-9]+/[0-9]+/[0-9]+") ){
				continue;
			}
			
			Face face = new Face();
			faces.add( face );
			
			// Only three corners are read, so a quad contributes just its first triangle.
			for( int j = 1; j <= 3; j++ ){
				String[] cor = parts[j].split("/");
				// OBJ indices are 1-based: a corner 5/2/7 reads position 4, coordinate 1 and
				// normal 6.
				Short verID = (short) (  Short.valueOf( cor[0] ) - 1 );
				Short texID = (short) (  Short.valueOf( cor[1] ) - 1 );
				Short norID = (short) (  Short.valueOf( cor[2] ) - 1 );
				
				Vertex vertex = totalVertices.get(verID);
				TexCoord texCoord = totalTexCoords.get(texID);
				Vec3 normal = totalNormals.get(norID);
				
				face.indices[j - 1] = verID;
				
				// Normals are grouped by original position, so a duplicated vertex shares its
				// group and both copies get the same averaged normal.
				if( uniqueGroups[verID] == null )
					uniqueGroups[verID] = new NormalGroup();
				NormalGroup group = uniqueGroups[verID];
				group.addNormal(normal);
				
				boolean textureDisjoint = false;
				
				// TexCoord objects are compared by reference; each vt line is its own object, so
				// two vt lines with equal numbers still count as different.
				if (	srcTexCoords[verID] != null &&
						srcTexCoords[verID] != texCoord ) {
					
					// two faces are using this vertex, but with different texture coordinates
					// create new vertex
					textureDisjoint = true;
				}
				
				// add same array index that vertex has
				if( !textureDisjoint ){
					srcVertices[verID] = vertex;
					srcTexCoords[verID] = texCoord;
					normalGroups[verID] = group;
				}
				else{
					// Each disjoint corner appends a new vertex, even when an earlier duplicate
					// already carries the same coordinate.
					vertexCount++;
					
					face.indices[j - 1] = (short) (vertexCount-1);
					srcVertices[vertexCount-1] = vertex.copy();
					srcTexCoords[vertexCount-1] = texCoord;
					normalGroups[vertexCount-1] = group;
				}
			} 
		}
		
		
				
		vertexArray = new float[vertexCount*3];
		normalArray = new float[vertexCount*3];
		texCoordArray = new float[vertexCount*2];
		
		for( int i = 0; i < vertexCount; i++ ){
			Vertex vertex = srcVertices[i];
			// A vertex that no parsed face uses keeps zeros; no index points at it.
			if( vertex == null )
				continue;
			vertexArray[i*3] = vertex.x;
			vertexArray[i*3+1] = vertex.y;
			vertexArray[i*3+2] = vertex.z;
			
			Vec3 normal = normalGroups[i].averageNormal();
			normalArray[i*3] = normal.x;
			normalArray[i*3+1] = normal.y;
			normalArray[i*3+2] = normal.z;
			
			TexCoord texCoord = srcTexCoords[i];
			texCoordArray[i*2] = texCoord.u;
			texCoordArray[i*2+1] = texCoord.v;
		}
		
		// vertices, normals and texCoords have same index
		indexArray = new short[faces.size()*3];
		
		for( int i = 0; i < faces.size(); i++ ){
			Face face = faces.get(i);
			indexArray[i*3] = face.indices[0];
			indexArray[i*3+1] = face.indices[1];
			indexArray[i*3+2] = face.indices[2];
		}
		
		// The buffers are built once here; the getters return these same objects.
		vertexBuffer = GlBuffers.toFloatBuffer(vertexArray);
		
		texCoordBuffer = GlBuffers.toFloatBuffer(texCoordArray);
		
		normalBuffer = GlBuffers.toFloatBuffer(normalArray);
		
		indexBuffer = GlBuffers.toShortBuffer(indexArray);
		
		indexCount = indexArray.length;
		
		Log.i("SphereLoaderV3", "\""+assetName+"\"" + 
							" faces " + faces.size() +
							" verts " + vertexCount + 
							" inds " + indexArray.length );
		
    }
	
    public int getIndexCount() {
		return indexCount;
	}

	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public FloatBuffer getNormalBuffer() {
		return normalBuffer;
	}

	public FloatBuffer getTexCoordBuffer() {
		return texCoordBuffer;
	}

	public ShortBuffer getIndexBuffer() {
		return indexBuffer;
	}

    private class Vec3 {
    	public final float x;
		public final float y;
		public final float z;
		public Vec3(float x, float y, float z) {
			super();
			this.x = x;
			this.y = y;
			this.z = z;
		}


    }
    
    private class NormalGroup{
    	private ArrayList<Vec3> normals = new ArrayList<Vec3>();
    	
    	/**
    	 * Plain mean of the distinct normals with no renormalizing: (1,0,0) and (0,1,0) average to
    	 * (0.5,0.5,0), of length about 0.71.
    	 */
    	public Vec3 averageNormal(){
    		float x = 0;
    		float y = 0;
    		float z = 0;
    		short l = (short) normals.size();
    		
    		for( Vec3 vector : normals ){
    			x += vector.x;
    			y += vector.y;
    			z += vector.z;
    		}
    		
    		return new Vec3( x/l, y/l, z/l );
    	}
    	
    	public void addNormal( Vec3 normal ){
    		// Vec3 keeps Object equality, so one vn entry used by many faces counts once, while
    		// separate vn lines with equal values both count.
    		if( !normals.contains(normal) )
    			normals.add(normal);
    	}
    }
    
    private class TexCoord {
		public float u;
		public float v;
		public TexCoord(float u, float v) {
			super();
			this.u = u;
			this.v = v;
		}
    }
    
    private class Vertex {
		public float x;
		public float y;
		public float z;
		public Vertex(float x, float y, float z) {
			super();
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		public Vertex copy(){
			return new Vertex( this.x, this.y, this.z );
		}
		
		@Override
		public Object clone(){
			return copy();
		}
    }
    
    private class Face{
    	public short[] indices = new short[3];
    }
    
	
	public SphereLoader(Context context, String assetName) {
		
		this.assetName = assetName;
		
		try {
			// If the asset cannot be opened the exception is printed and swallowed, leaving every
			// buffer null and the index count 0.
			InputStream inputStream = context.getAssets().open( assetName );
			BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
			try {
				parseObj(reader);
			} finally {
				reader.close();
			}
		
					
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	

}
